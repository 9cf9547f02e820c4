/*
 * Accumulates a message streamed over several frames: the raw constructor decodes the first frame
 * and leaves isTerminated false. Each addPart must carry the STREAM opcode and appends its
 * unmasked payload, then isUnipartMessage on that part sets isTerminated. Size, memory and text
 * views throw until it is set, so callers must keep feeding parts until then.
 */
package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Message.Utils.isUnipartMessage
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

class MultipartMessage : Message {
    var isTerminated: Boolean = false
        private set
    fun addPart(raw: ByteArray){
        if (getOpcode(raw[0]) != OpCode.STREAM) {
            throw Exception("Illegal opcode received inside a stream")
        }
        decodePayload(raw)
        // Overwritten by every part, so only the latest part's bytes decide termination.
        isTerminated = isUnipartMessage(raw)
    }

    override fun getMemoryTaken(): Long {
        if (this.isTerminated) {
            return super.getMemoryTaken()
        } else {
            throw Exception("Unfinished stream")
        }
    }
    override fun getContentSize(): Long {
        if (this.isTerminated) {
            return super.getContentSize()
        } else {
            throw Exception("Unfinished stream")
        }
    }
    override fun toString(): String {
        if (this.isTerminated) {
            return super.toString()
        }else {
            throw Exception("Unfinished stream")
        }
    }

    override fun clone(): Message {
        val clone = MultipartMessage(this.opcode ?: OpCode.TEXT)
        clone.headers = this.headers
        clone.isTerminated = this.isTerminated
        // Copies each chunk's bytes, so the clone shares no arrays with this message.
        for (b in this.content) {
            clone.add(b.copyOf())
        }
        return clone
    }

    constructor(raw: ByteArray): super(raw)
    constructor(op: OpCode): super(op)

}
