package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.decode

class InteropMessage(val raw: ByteArray) {
    val string = decode(raw)
    val size = raw.size
}
