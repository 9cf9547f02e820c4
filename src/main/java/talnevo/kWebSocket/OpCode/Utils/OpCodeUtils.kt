package talnevo.kWebSocket.OpCode.Utils

import talnevo.kWebSocket.OpCode.OpCode

/** returns the Opcode corresponding to the specified byte */
fun getOpcode(raw: Byte): OpCode =
    when (raw.toInt() and 15) {
        // Only the low four bits are read, so 0x81 maps to TEXT and 0x88 to CONNECTION_CLOSED.
        0 -> OpCode.STREAM
        1 -> OpCode.TEXT
        2 -> OpCode.BINARY
        8 -> OpCode.CONNECTION_CLOSED
        9 -> OpCode.PING
        10 -> OpCode.PONG
        else -> throw Exception("Unknown operation code")
    }

/** returns the byte corresponding to the specified Opcode */
fun getBinaryOpCode(op: OpCode): Byte =
    when (op) {
        // Inverse of getOpcode; keep both tables in step.
        OpCode.STREAM -> 0
        OpCode.TEXT -> 1
        OpCode.BINARY -> 2
        OpCode.CONNECTION_CLOSED -> 8
        OpCode.PING -> 9
        OpCode.PONG -> 10
        else -> throw Exception("Unknown operation code")
    }
