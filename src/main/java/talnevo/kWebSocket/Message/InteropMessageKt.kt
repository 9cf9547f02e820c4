@file:JvmName("InteropMessageKt")

package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.encode

fun buildInteropMessage(data: String): InteropMessage {
    return InteropMessage(data.encode())
}
