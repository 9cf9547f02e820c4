/*
 * Runs a Server on ports of the test's own with two recording listeners and two interop listeners,
 * and drives it with raw sockets, library clients and an interop peer. Every event a listener gets
 * becomes a line in a shared Record. Tests wait on those lines, since listeners run on server
 * threads. The last test starts a second server on other ports to check stopping.
 */
package talnevo.kWebSocket

import org.java_websocket.enums.Opcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import talnevo.kWebSocket.Listeners.AsynchronousListener
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.SynchronousListener
import talnevo.kWebSocket.Message.buildInteropMessage
import talnevo.kWebSocket.Message.buildTextMessage
import java.net.ConnectException
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Records what reaches a listener, one line an event */
class Record {
    /**
     * Synchronized because server threads add lines while the test thread reads them.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val clients = ConcurrentHashMap<String, Client>()

    /**
     * Clients are keyed by URL, so a later connection to the same path replaces the earlier entry.
     */
    fun connection(c: Client) { lines.add("open ${c.url}").also { clients[c.url] = c } }
    fun event(e: Event) { lines.add("message ${e.client.url} ${e.message.opcode} ${e.message}") }
    fun closed(e: Event) { lines.add("closed ${e.client.url}") }

    fun waitFor(line: String) = waitUntil("recorded $line in $lines") { lines.contains(line) }

    /**
     * Picks lines by their second word, which is the URL in each of the three line forms.
     */
    fun of(url: String) = lines.filter { it.split(" ")[1] == url }
}

class SyncRecorder : SynchronousListener() {
    val record = Record()
    override fun synchronousProcessConnection(c: Client) = record.connection(c)
    override fun synchronousProcessEvent(e: Event) = record.event(e)
    override fun synchronousProcessClosed(e: Event) = record.closed(e)
}

class AsyncRecorder(private val refused: String) : AsynchronousListener() {
    val record = Record()
    override fun processConnection(c: Client) = record.connection(c)
    override fun processEvent(e: Event) = record.event(e)
    override fun processClosed(e: Event) = record.closed(e)
    /**
     * Every client on the refused path is kept from this listener, so it records none of that
     * client's events.
     */
    override fun filter(c: Client) = c.url != refused
}

/** Answers its [name] to the interop messages that name it */
class NamedInterop(private val name: String) : InteropListener {
    /**
     * A message naming both names would get two answers. Each test message names one.
     */
    override fun filter(e: InteropEvent) = e.message.string.contains(name)
    override fun processEvent(e: InteropEvent) = e.client.send(buildInteropMessage(name))
}

/** The library through a Server of the test's own */
class ServerTest {
    companion object {
        /**
         * The interop server listens on PORT - 1, and the stop test uses PORT - 2 and PORT - 3, so
         * the servers do not collide.
         */
        private const val PORT = 19999
        private val sync = SyncRecorder()
        private val async = AsyncRecorder("/hidden")

        @BeforeClass @JvmStatic
        fun start() {
            val server = Server("127.0.0.1", PORT, "chat")
            server.addListener(sync)
            server.addListener(async)
            server.startInteropServer("localhost", PORT - 1)
            server.addInteropListener(NamedInterop("alice"))
            server.addInteropListener(NamedInterop("bob"))
            server.startServer()
        }
    }

    @Test
    fun `handshake names the protocol and the URL reaches the listeners`() {
        val answer = RawClient(PORT).http(handshake("/room/1"))
        // The expected value is the accept key for the RFC example key that handshake sends. The
        // protocol header echoes the server's third constructor argument.
        assertTrue(answer, answer.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
        assertTrue(answer, answer.contains("Sec-WebSocket-Protocol: chat"))
        sync.record.waitFor("open /room/1")
    }

    @Test
    fun `a plain HTTP request gets the 403 page and the server goes on`() {
        val client = RawClient(PORT)
        assertTrue(client.http("GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n").startsWith("HTTP/1.1 403 Forbidden\r\n"))
        // rest reads until the server closes, so this returning shows the server ends the
        // connection after the page.
        assertTrue(client.rest().contains("<h1>403 Forbidden</h1>"))
        Socket("127.0.0.1", PORT).close() // a connection that sends nothing
        // Succeeds only if neither the refused request nor the silent socket stopped the server.
        connect("/after-403", PORT).close()
    }

    @Test
    fun `a fragmented message reaches the listener once and whole, a ping between its fragments at once`() {
        val client = connect("/fragments", PORT)
        // "part1-" is six bytes and é two, so copyOf(7) ends halfway through é. The first fragment
        // alone is not valid UTF-8.
        val text = "part1-épart2".toByteArray() // the fragments cut the é in two
        client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(text.copyOf(7)), false)
        client.sendPing()
        // The pong comes while the text message is still open, so control frames are answered
        // between fragments.
        assertNotNull(client.pongs.poll(5, TimeUnit.SECONDS))
        client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(text.copyOfRange(7, text.size)), true)
        sync.record.waitFor("message /fragments TEXT part1-épart2")
        client.send("next")
        sync.record.waitFor("message /fragments TEXT next")
        // Three lines are expected: open, the whole message and "next". A fragment delivered on
        // its own would add a line.
        assertEquals(3, sync.record.of("/fragments").size)
    }

    @Test
    fun `a ping gets a pong, the server pings every 5 s and answers a close frame`() {
        val client = RawClient(PORT)
        assertTrue(client.http(handshake("/control")).startsWith("HTTP/1.1 101"))
        client.sendControl(9)
        // nextOpcode reads the second byte as the payload length, which holds for the server's
        // unmasked frames of up to 125 bytes. A ping (9) gets a pong (10).
        assertEquals("pong", 10, client.nextOpcode())
        // Blocks up to the 10 s socket timeout, which covers the 5 s ping period.
        assertEquals("the server's ping", 9, client.nextOpcode())
        client.sendControl(8)
        assertEquals("the server's close frame", 8, client.nextOpcode())
        assertEquals("then the end of the connection", "", client.rest())
        sync.record.waitFor("closed /control")
    }

    @Test
    fun `a frame whose header comes in two reads reaches the listener`() {
        val client = RawClient(PORT)
        client.http(handshake("/cut"))
        // 0x82 sets the mask bit and length 2. The all-zero mask leaves "ok" as sent.
        client.sendCut(byteArrayOf(0x81.toByte(), 0x82.toByte(), 0, 0, 0, 0, 'o'.toByte(), 'k'.toByte()))
        sync.record.waitFor("message /cut TEXT ok")
    }

    @Test
    fun `a write to a reset connection closes the client once`() {
        // A linger of zero makes close reset the connection instead of ending it normally.
        RawClient(PORT).apply { http(handshake("/reset")) }.reset()
        sync.record.waitFor("open /reset")
        Thread.sleep(500)
        sync.record.clients.getValue("/reset").send(buildTextMessage("lost"))
        sync.record.waitFor("closed /reset")
        Thread.sleep(500)
        // The second sleep leaves time for a second close to be recorded. Exactly two lines are
        // allowed.
        assertEquals(listOf("open /reset", "closed /reset"), sync.record.of("/reset"))
    }

    @Test
    fun `both kinds of listener get connection, message and close of the clients their filter keeps`() {
        for (url in listOf("/hidden", "/shown")) {
            val client = connect(url, PORT)
            client.send("hi")
            // Waits on the sync record because it keeps both URLs. The async record is checked
            // only after both rounds.
            sync.record.waitFor("message $url TEXT hi")
            client.closeBlocking()
            sync.record.waitFor("closed $url")
        }
        assertEquals(listOf("open /shown", "message /shown TEXT hi", "closed /shown"), async.record.of("/shown"))
        assertEquals(emptyList<String>(), async.record.of("/hidden"))
    }

    @Test
    fun `an interop message reaches the listeners whose filter accepts it`() {
        val peer = InteropPeer(PORT - 1)
        // The cut send delivers the length prefix in two writes. The server must join them before
        // reading the JSON.
        peer.send("""{"to":"bob"}""", cut = true)
        assertEquals("bob", peer.receive())
        peer.send("""{"to":"alice"}""")
        assertEquals("alice", peer.receive())
    }

    @Test(timeout = 20000)
    fun `stopping closes the clients, the server and the interop server`() {
        val server = Server("127.0.0.1", PORT - 2, "chat")
        server.startInteropServer("localhost", PORT - 3)
        server.startServer()
        val blocked = thread { server.block() }
        val client = connect("/bye", PORT - 2)
        // isClosed is checked only after the client is listed.
        Thread.sleep(500) // the server lists a client just after its handshake
        assertFalse(server.isClosed())

        server.stopServer()
        assertTrue(server.isClosed())
        assertNotNull("the server's close frame", client.closed.poll(5, TimeUnit.SECONDS))
        // block returns once the server stops, so the thread ends.
        blocked.join(5000)
        assertFalse(blocked.isAlive)

        server.stopInteropServer() // the socket is closed once its accepting thread wakes up
        waitUntil("the interop server refuses connections") {
            try {
                Socket("localhost", PORT - 3).close()
                false
            } catch (e: ConnectException) {
                true
            }
        }
    }
}
