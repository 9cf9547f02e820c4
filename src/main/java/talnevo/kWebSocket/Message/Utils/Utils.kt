package talnevo.kWebSocket.Message.Utils

import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

/** get whether the message is unipart or not */
fun isUnipartMessage(message: ByteArray): Boolean = message[0].toInt() and 128 == 128

/** detect whether the frame is a control frame (ping, pong or close) */
fun isControlFrame(message: ByteArray): Boolean =
    getOpcode(message[0]).let {
        // getOpcode throws on an unknown low nibble, so this can throw too.
        it == OpCode.CONNECTION_CLOSED || it == OpCode.PING || it == OpCode.PONG
    }
