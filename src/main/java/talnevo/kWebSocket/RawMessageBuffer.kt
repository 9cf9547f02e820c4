/*
 * Reassembles WebSocket frames from byte chunks and queues finished messages for a Client. addRaw
 * appends each chunk, then sizes the next frame from its header and cuts it out once it is fully
 * buffered. Control frames become UnipartMessages, as do unipart frames while no fragmented
 * message is open. Other frames join a MultipartMessage until it is terminated. Each finished
 * message is queued with a notifyNewTokens call on toWakeUp, and popToken returns the oldest.
 */
package talnevo.kWebSocket

import talnevo.ByteBuffer.ByteBuffer
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.MultipartMessage
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.Message.Utils.isControlFrame
import talnevo.kWebSocket.Message.Utils.isUnipartMessage

class RawMessageBuffer(c: Client) {
    private val buffer = mutableListOf<Byte>()
    private val tokenBuffer = mutableListOf<Message>()
    private var multipart: MultipartMessage? = null
    var toWakeUp = c

    fun addRaw(arr: ByteArray) {
        synchronized(buffer) { buffer.addAll(arr.toList()) }
        // the rest of a header cut short by the read comes with the next one
        var size = try { getNextTokenLength() } catch (ex: Exception) { return }
        // Loops so one chunk can release several frames, while a partial frame stays buffered.
        while (buffer.size >= size) {
            val rawToken = extractToken(size)

            if (isControlFrame(rawToken) || multipart == null && isUnipartMessage(rawToken)) {
                tokenBuffer.add(UnipartMessage(rawToken)).also { toWakeUp.notifyNewTokens() }
            } else {
                // a fragmented message is handed on once its last fragment arrives
                val message = multipart?.apply { addPart(rawToken) } ?: MultipartMessage(rawToken)
                multipart = if (message.isTerminated) null else message
                if (message.isTerminated) tokenBuffer.add(message).also { toWakeUp.notifyNewTokens() }
            }

            try {
                size = getNextTokenLength()
            } catch (ex: Exception) {
                return
            }
        }
    }

    fun getNextTokenLength(): Long {
        // 2-byte frame header plus 4-byte mask
        var toRead = 6L
        // Low 7 bits of the second byte; 126 and 127 mean a 2- or 8-byte length follows.
        val payloadLength = buffer[1].toInt() and 0x7f

        if (payloadLength == 126) {
            val tmp = buffer.subList(2, 4)
            val buf = ByteBuffer(tmp.toByteArray())
            val extendedPayloadLength = buf.getUShort()
            // For example, a 16-bit length of 300 gives 6 + 300 + 2 = 308 bytes.
            toRead += extendedPayloadLength + 2
        } else if (payloadLength == 127) {
            val tmp = buffer.subList(2, 10)
            val buf = ByteBuffer(tmp.toByteArray())
            val extendedPayloadLength = buf.getLong()
            toRead += extendedPayloadLength + 8
        } else {
            toRead += payloadLength
        }

        return toRead
    }

    fun extractToken(size: Long): ByteArray {
        // toList copies the view before the removals below change the list behind it.
        val list = buffer.subList(0, size.toInt()).toList()
        synchronized(buffer) {
            for (i in 1..list.size) buffer.removeAt(0)
        }
        return list.toByteArray()
    }

    /**
     * Throws IndexOutOfBoundsException when nothing is queued.
     */
    fun popToken(): Message = tokenBuffer.removeAt(0)
}
