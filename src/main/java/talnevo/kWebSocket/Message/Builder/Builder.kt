package talnevo.kWebSocket.Message.Builder

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.OpCode.OpCode

/** Build a message used to close the connection */
fun buildCloseToken(reason: String?): UnipartMessage {
    val msg = UnipartMessage(OpCode.CONNECTION_CLOSED)
    // A null reason gives a close message with no payload at all.
    if (reason != null) msg.add(encode(reason))

    return msg
}
