/*
 * Base for listeners whose event, close and connection callbacks run without added locking, and
 * whose filter accepts every client.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event

abstract class AsynchronousListener: Listener {
    abstract override fun processEvent(e: Event)
    abstract override fun processClosed(e: Event)
    abstract override fun processConnection(c: Client)

    override fun filter(c: Client): Boolean {
        return true
    }
}
