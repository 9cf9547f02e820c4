/*
 * Holds a WebSocket message as an ordered list of byte chunks, filled either by decoding a
 * received frame or by appending encoded strings or bytes. A received frame sets the first byte
 * and the opcode, then decodePayload unmasks the payload and appends it as chunks; subclasses can
 * call decodePayload again for later frames. toBytes goes the other way, putting an unmasked frame
 * header, sized from the total content length, in front of the chunks. Text views decode all
 * chunks together.
 */
package talnevo.kWebSocket.Message

import talnevo.ByteBuffer.ByteBuffer
import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getBinaryOpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

abstract class Message {
    /**
     * First byte of the received frame; stays null for messages built from an opcode.
     */
    protected var headers: Byte? = null
    var opcode: OpCode? = null
        protected set
    protected var content: MutableList<ByteArray> = mutableListOf()

    val string: String get() = this.toString()

    override fun toString(): String {
        // the parts are joined before decoding: a character may straddle two of them
        var bytes = ByteArray(0)
        for (b in content) {
            bytes += b
        }
        return decode(bytes)
    }

    open fun getMemoryTaken(): Long {
        var l = 0L
        for (b in content) {
            l += b.size
        }
        // Counts content bytes only, then multiplies by eight, so 3 bytes give 24.
        return l * 8
    }

    protected fun merge(arr: Collection<ByteArray>) {
        content.addAll(arr)
    }

    fun add(b: ByteArray) {
        content.add(b)
    }

    fun add(s: String) {
        add(s.encode())
    }

    protected fun decodePayload(raw: ByteArray) {
        val buffer = ByteBuffer(raw)
        buffer.cursorIndex = 1
        // Low seven bits of the second byte, with the top bit masked off, so 0x85 gives 5. The
        // values 126 and 127 mean the real length follows in 2 or 8 bytes, which moves the 4-byte
        // mask to index 4 or 10.
        var payloadLength: Long = (buffer.get().toInt() and 0x7F).toLong()
        var maskIndex: Int = 2
        if (payloadLength == 126L) {
            payloadLength = buffer.getUShort().toLong()
            maskIndex = 4
        } else if (payloadLength == 127L) {
            payloadLength = buffer.getLong()
            maskIndex = 10
        }
        if (payloadLength > 0) {

            val numberOfArray: Long = (payloadLength / Int.MAX_VALUE) + (if (payloadLength % Int.MAX_VALUE != 0L) 1 else 0)
            val returned = mutableListOf<ByteArray>()
            var buf: ByteArray
            val mask = raw.copyOfRange(maskIndex, maskIndex + 4)
            // The payload starts right after the four mask bytes.
            var index: Int = maskIndex + 4
            for (i in 1..numberOfArray) {
                buf = if (i == numberOfArray){
                    ByteArray((payloadLength % Int.MAX_VALUE).toInt())
                } else{
                    ByteArray(Int.MAX_VALUE - 1)
                }
                for (k in index..index+buf.size-1) {
                    // The position within the payload, modulo 4, picks the mask byte, so payload
                    // bytes 0, 4 and 8 all use mask[0].
                    val maskingKeyIndex = (k - (maskIndex+4)) and 3
                    buf[k - index] = (raw[k].toUInt() xor mask[maskingKeyIndex].toUInt()).toByte()
                }
                returned.add(buf)
                index += buf.size
            }
            // Appends rather than replaces, so repeated calls accumulate frames in order.
            merge(returned)
        }
    }

    open fun getContentSize(): Long {
        var l = 0L
        for (b in content) {
            l += b.size
        }
        return l
    }

    fun toBytes(): List<ByteArray> {
        // A message without an opcode is sent as text.
        val op = opcode ?: OpCode.TEXT
        val payloadSize = getContentSize()
        val returned = mutableListOf<ByteArray>()
        // Up to 125 bytes, the length fits in the second byte. A 200-byte payload gets a 4-byte
        // header: the first byte, 126, then 200 as a 16-bit value. Above 65535, the header carries
        // 127 and an 8-byte length.
        val headers = if (payloadSize <= 125) {
            ByteBuffer(2).apply {
                // Adding 128 sets the top bit of the first byte, above the opcode bits.
                put((128 + getBinaryOpCode(op)).toByte())
                put(getContentSize().toByte())
            }
        } else if (payloadSize <= 65535) {
            ByteBuffer(4).apply {
                put((128 + getBinaryOpCode(op)).toByte())
                put(126.toByte())
                putShort(payloadSize.toShort())
            }
        } else {
            ByteBuffer(10).apply {
                put((128 + getBinaryOpCode(op)).toByte())
                put(127.toByte())
                putLong(payloadSize)
            }
        }
        returned.add(headers.array())
        // The header is followed by the content chunks themselves, the same array objects rather
        // than copies.
        returned.addAll(content)
        return returned
    }

    abstract fun clone(): Message

    constructor(raw: ByteArray) {
        headers = raw[0]
        // The opcode is taken from the first byte before the payload is unmasked.
        opcode = getOpcode(raw[0])
        decodePayload(raw)
    }

    constructor(op: OpCode) {
        opcode = op
    }
}
