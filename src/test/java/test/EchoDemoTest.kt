/*
 * Starts the echo demo through its own main on the default ports and captures standard output, so
 * tests can check both what clients get back and what the demo prints. Every test first connects,
 * which waits for the server to come up.
 */
package test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import talnevo.kWebSocket.InteropPeer
import talnevo.kWebSocket.connect
import talnevo.kWebSocket.RawClient
import talnevo.kWebSocket.handshake
import talnevo.kWebSocket.waitUntil
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread

/** The echo demo, started by its own main */
class EchoDemoTest {
    companion object {
        private val output = ByteArrayOutputStream()

        @BeforeClass @JvmStatic
        fun start() {
            System.setOut(PrintStream(output, true, "UTF-8"))
            // The daemon thread lets the test run end while main keeps serving.
            thread(isDaemon = true) { main(arrayOf()) }
        }

        private fun printed(text: String) = waitUntil("printed $text") { output.toString("UTF-8").contains(text) }
    }

    @Test
    fun `handshake answers with the accept key of RFC 6455`() {
        // RawClient does not retry, so this connection waits for the demo to accept before the raw
        // handshake.
        connect("/").close() // waits for the server
        val answer = RawClient().http(handshake("/chat"))
        assertTrue(answer, answer.startsWith("HTTP/1.1 101 Switching Protocols\r\n"))
        assertTrue(answer, answer.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
        // The demo declares no protocol, so none is named in the answer.
        assertTrue(answer, !answer.contains("Sec-WebSocket-Protocol"))
    }

    @Test
    fun `messages of every length class reach the listener whole and are echoed`() {
        val client = connect("/echo")
        for (text in listOf("héllo", "x".repeat(300), "y".repeat(70000))) {
            client.send(text)
            assertEquals("écho!", client.next())
        }
        // The length is in UTF-8 bytes: é takes two, so "héllo" is 6 and memory is 6*8 = 48.
        printed("ClientInput (message: héllo;length: 6;memory: 48)")
        printed(";length: 300;memory: 2400)")
        printed("y".repeat(70000) + ";length: 70000;memory: 560000)")
    }

    @Test
    fun `an interop message gets the demo's answer`() {
        val peer = InteropPeer()
        peer.send("""{"question":"ça va?"}""")
        assertEquals("""{"ayyyyyy":"lmao"}""", peer.receive())
        printed("""{"question":"ça va?"}""")
    }
}
