/*
 * Callback contract for message events, closed connections and new clients, plus a filter applied
 * to each client.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event

interface Listener {
    fun processEvent(e: Event)
    fun processClosed(e: Event)
    fun processConnection(c: Client)

    fun filter(c: Client): Boolean
}
