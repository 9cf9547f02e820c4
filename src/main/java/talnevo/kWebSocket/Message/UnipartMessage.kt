/*
 * Single-frame message type whose clone copies the headers, the opcode and every chunk's bytes.
 * The builders create a text message, or a close message whose payload is the encoded reason.
 */
package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.OpCode.OpCode

open class UnipartMessage: Message {
    override fun clone(): Message {
        // A null opcode is cloned as TEXT.
        val clone = UnipartMessage(this.opcode ?: OpCode.TEXT)
        clone.headers = this.headers
        for (b in this.content) {
            clone.add(b.copyOf())
        }
        return clone
    }

    constructor(raw: ByteArray): super(raw)
    constructor(op: OpCode): super(op)

}

fun buildTextMessage(text: String): UnipartMessage{
    return UnipartMessage(OpCode.TEXT).apply {
        add(text)
    }
}

fun buildCloseToken(reason: String): UnipartMessage{
    val msg = UnipartMessage(OpCode.CONNECTION_CLOSED)
    msg.add(reason.encode())
    return msg
}
