/*
 * Exchanges length-prefixed binary frames with a peer over a socket and passes each received
 * payload to the Server. run polls on the reading pool while the socket is open. On each pass it
 * reads any waiting frame, writes an empty frame and pauses 10 ms, closing the socket and stopping
 * once a write fails. Payloads reach server.dispatchInteropMessage as InteropEvents on the
 * processing pool, and send writes on the output pool. Every write locks the output stream,
 * keeping frames whole.
 */
package talnevo.kWebSocket

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import talnevo.ByteBuffer.ByteBuffer
import talnevo.kWebSocket.Message.InteropMessage

class InteropClient(private val socket: Socket, private val server: Server) {
    private val inp = socket.getInputStream()
    private val out = socket.getOutputStream()

    val data = mutableMapOf<String, Any>()

    fun run() {
        async(Pools.readingPool) {
            while (!socket.isClosed) {
                if (inp.available() > 0) {
                    synchronized(inp) {
                        processInput()
                    }
                }
                // a zero-length packet doubles as a liveness check of the connection
                try {
                    synchronized(out) { out.write(byteArrayOf(0,0,0,0)) }
                } catch (ex: Exception) {
                    socket.close()
                    return@async
                }
                delay(10L)
            }
        }
    }

    fun processInput() {
        // 4-byte length prefix followed by the payload
        val header = ByteArray(4)
        DataInputStream(inp).readFully(header)
        val buf = ByteBuffer(header)
        val toRead = buf.getInt()
        // A zero length gives an empty payload, which is still dispatched.
        val raw = ByteArray(toRead)
        DataInputStream(inp).readFully(raw)
        async(Pools.processPool) {
            server.dispatchInteropMessage(InteropEvent(this@InteropClient, InteropMessage(raw)))
        }
    }

    fun send(msg: InteropMessage) {
        async(Pools.outputPool) {
            val buf = ByteBuffer(4)
            buf.putInt(msg.size)
            synchronized(out) {
                out.write(buf.array())
                for (b in msg.raw) {
                    out.write(b.toInt())
                }
            }
        }
    }
}
