/*
 * Wraps raw bytes as a message and decodes them to text once, at construction; the builder encodes
 * a string into one.
 */
package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode

class InteropMessage(val raw: ByteArray) {
    val string = decode(raw)
    val size = raw.size
}

fun buildInteropMessage(data: String): InteropMessage {
    return InteropMessage(data.encode())
}
