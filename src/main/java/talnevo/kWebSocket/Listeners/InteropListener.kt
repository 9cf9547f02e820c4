/*
 * Contract for handling interop events, with a filter that takes the same event.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.InteropEvent

interface InteropListener {
    fun processEvent(e: InteropEvent)
    fun filter(e: InteropEvent): Boolean
}
