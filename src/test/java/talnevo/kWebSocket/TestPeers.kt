package talnevo.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ServerHandshake
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A WebSocket client of the tests: what the server sends lands in [received], [closed] and [pongs] */
class TestClient(uri: String) : WebSocketClient(URI(uri)) {
    /**
     * These queues are filled by the client's own thread and polled by the test.
     */
    val received = LinkedBlockingQueue<String>()
    val closed = LinkedBlockingQueue<Int>()
    val pongs = LinkedBlockingQueue<Framedata>()

    /**
     * Pongs are queued so a test can wait for the answer to its ping.
     */
    override fun onWebsocketPong(conn: WebSocket, f: Framedata) { pongs.add(f) }

    override fun onOpen(handshake: ServerHandshake) {}
    override fun onMessage(message: String) { received.add(message) }
    override fun onClose(code: Int, reason: String, remote: Boolean) { closed.add(code) }
    override fun onError(ex: Exception) {}

    /**
     * This fails after 10 s without a message instead of returning null.
     */
    fun next(): String = received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no message from the server")
}

/** Waits up to 10 s for [condition] */
fun waitUntil(what: String, condition: () -> Boolean) {
    // 50 tries 200 ms apart make about 10 s, plus the time the checks take.
    repeat(50) {
        if (condition()) return
        Thread.sleep(200)
    }
    throw AssertionError("never: $what")
}

/** Connects to ws://127.0.0.1:[port][path], retrying while the server starts */
fun connect(path: String, port: Int = 9999): TestClient {
    // Each of the 25 tries waits up to 3 s for the connection, then 200 ms more.
    repeat(25) {
        val client = TestClient("ws://127.0.0.1:$port$path")
        if (client.connectBlocking(3, TimeUnit.SECONDS)) return client
        Thread.sleep(200)
    }
    throw AssertionError("no server on port $port")
}

/** A backend program on the interop port: 4-byte big-endian length, then UTF-8; zero-length packets skipped */
class InteropPeer(port: Int = 9998) {
    /**
     * Up to 100 tries 200 ms apart; first() throws if none connects. Reads fail after 10 s instead
     * of hanging.
     */
    private val socket = (1..100).asSequence()
        .mapNotNull { try { Socket("localhost", port) } catch (e: Exception) { Thread.sleep(200); null } }
        .first().apply { soTimeout = 10000 }
    private val inp = DataInputStream(socket.getInputStream())
    private val out = DataOutputStream(socket.getOutputStream())

    /** sends [json], its length in one write or, [cut], in two */
    fun send(json: String, cut: Boolean = false) {
        val raw = json.toByteArray(Charsets.UTF_8)
        // writeShort writes the low 16 bits, so the high half and then the low half together form
        // the same big-endian int as writeInt, e.g. 13 bytes give 0,0 then 0,13.
        if (cut) out.apply { writeShort(raw.size shr 16); flush(); Thread.sleep(300); writeShort(raw.size) } else out.writeInt(raw.size)
        out.write(raw)
        out.flush()
    }

    fun receive(): String {
        while (true) {
            // Zero-length packets are read and skipped; readInt throws if the stream ends.
            val size = inp.readInt()
            if (size > 0) return String(ByteArray(size).also { inp.readFully(it) }, Charsets.UTF_8)
        }
    }
}

/** A WebSocket handshake for [path] with the key of RFC 6455's example */
fun handshake(path: String) = "GET $path HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
        "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n"

/** A client of raw bytes: HTTP requests and control frames */
class RawClient(port: Int = 9999) {
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 10000 }
    private val inp = DataInputStream(socket.getInputStream())

    /** sends an HTTP [request] and returns the head of the answer */
    fun http(request: String): String {
        socket.getOutputStream().write(request.toByteArray())
        val answer = ByteArrayOutputStream()
        // The answer is read byte by byte so it stops at the blank line and frame bytes after it
        // stay unread; end of stream ends the loop.
        while (!answer.toString().endsWith("\r\n\r\n")) answer.write(inp.read().takeIf { it >= 0 } ?: break)
        return answer.toString("UTF-8")
    }

    /** what the server sends until it closes */
    fun rest() = String(inp.readBytes(), Charsets.UTF_8)

    /** sends [frame] in two writes, cut after its first byte */
    fun sendCut(frame: ByteArray) = socket.getOutputStream().apply { write(frame, 0, 1); flush(); Thread.sleep(300); write(frame, 1, frame.size - 1) }

    /** drops the connection with a reset */
    fun reset() = socket.apply { setSoLinger(true, 0) }.close()

    /** sends a masked control frame of [opcode] with no payload */
    fun sendControl(opcode: Int) = socket.getOutputStream().write(byteArrayOf((0x80 or opcode).toByte(), 0x80.toByte(), 1, 2, 3, 4))

    /** the opcode of the server's next frame, its payload skipped */
    fun nextOpcode(): Int {
        // This takes the second byte as the whole length, so it fits only unmasked frames under
        // 126 bytes.
        val first = inp.readUnsignedByte()
        inp.skipBytes(inp.readUnsignedByte())
        return first and 0x0f
    }
}
