/*
 * Test listener that logs each incoming message's text, content size and memory use, then answers
 * every message with "écho!"; new connections are ignored and a close only prints a line.
 */
package test

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.AsynchronousListener
import talnevo.kWebSocket.Message.buildTextMessage

public class implListener : AsynchronousListener() {
    override fun processEvent(e: Event) {
        println("ClientInput (message: " + e.message.toString() + ";length: " + e.message.getContentSize() + ";memory: " + e.message.getMemoryTaken() + ")")
        val message = buildTextMessage("écho!")
        e.client.send(message)
    }

    override fun processClosed(e: Event) {
        println("aaaand now it's gone")
    }

    override fun processConnection(c: Client) {

    }
}
