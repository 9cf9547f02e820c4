/*
 * Serializes a listener's callbacks: each public processing method holds one per-instance lock
 * while it calls its abstract synchronous counterpart, and filter accepts every client.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event

abstract class SynchronousListener: Listener{
    /**
     * Private, so only these three methods contend for it, and separate instances never block each
     * other.
     */
    private val lock = Any()

    abstract fun synchronousProcessEvent(e: Event)
    abstract fun synchronousProcessClosed(e: Event)
    abstract fun synchronousProcessConnection(c: Client)

    override fun processEvent(e: Event) = synchronized(lock) {
        synchronousProcessEvent(e)
    }

    override fun processClosed(e: Event) = synchronized(lock) {
        synchronousProcessClosed(e)
    }

    override fun processConnection(c: Client) = synchronized(lock) {
        synchronousProcessConnection(c)
    }

    override fun filter(c: Client): Boolean {
        return true
    }
}
