@file:JvmName("UnipartMessageKt")

package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.OpCode.OpCode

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
