/*
 * Test interop listener that accepts every interop event, prints its text and replies to the
 * sender with a fixed JSON message.
 */
package test

import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Message.buildInteropMessage

public class implInterop : InteropListener {
    override fun filter(e: InteropEvent): Boolean {
        return true
    }

    override fun processEvent(e: InteropEvent) {
        println(e.message.string)
        e.client.send(buildInteropMessage("""{"ayyyyyy":"lmao"}"""))
    }

}
