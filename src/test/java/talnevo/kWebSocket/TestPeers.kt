package talnevo.kWebSocket

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A WebSocket client of the tests: what the server sends lands in [received], the close code in [closed] */
class TestClient(uri: String) : WebSocketClient(URI(uri)) {
    val received = LinkedBlockingQueue<String>()
    val closed = LinkedBlockingQueue<Int>()

    override fun onOpen(handshake: ServerHandshake) {}
    override fun onMessage(message: String) { received.add(message) }
    override fun onClose(code: Int, reason: String, remote: Boolean) { closed.add(code) }
    override fun onError(ex: Exception) {}

    fun next(): String = received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no message from the server")
}

/** Connects to ws://127.0.0.1:[port][path], retrying while the server starts */
fun connect(path: String, port: Int = 9999): TestClient {
    repeat(100) {
        val client = TestClient("ws://127.0.0.1:$port$path")
        if (client.connectBlocking(5, TimeUnit.SECONDS)) return client
        Thread.sleep(200)
    }
    throw AssertionError("no server on port $port")
}

/** A backend program on the interop port: 4-byte big-endian length, then UTF-8; zero-length packets skipped */
class InteropPeer(port: Int = 9998) {
    private val socket = (1..100).asSequence()
        .mapNotNull { try { Socket("localhost", port) } catch (e: Exception) { Thread.sleep(200); null } }
        .first().apply { soTimeout = 10000 }
    private val inp = DataInputStream(socket.getInputStream())
    private val out = DataOutputStream(socket.getOutputStream())

    fun send(json: String) {
        val raw = json.toByteArray(Charsets.UTF_8)
        out.writeInt(raw.size)
        out.write(raw)
        out.flush()
    }

    fun receive(): String {
        while (true) {
            val size = inp.readInt()
            if (size > 0) return String(ByteArray(size).also { inp.readFully(it) }, Charsets.UTF_8)
        }
    }
}

/** Sends raw HTTP [request] to [port] and returns all the server answers before it closes or goes quiet */
fun rawHttp(request: String, port: Int = 9999): String = Socket("127.0.0.1", port).use { socket ->
    socket.soTimeout = 3000
    socket.getOutputStream().write(request.toByteArray())
    val answer = StringBuilder()
    val buf = ByteArray(4096)
    try {
        while (true) {
            val n = socket.getInputStream().read(buf)
            if (n < 0) break
            answer.append(String(buf, 0, n, Charsets.UTF_8))
            if (answer.contains("\r\n\r\n") && request.contains("Sec-WebSocket-Key")) break
        }
    } catch (e: java.net.SocketTimeoutException) {
    }
    answer.toString()
}
