package talnevo.ByteBuffer

/** A big-endian cursor over a byte array: each get or put moves [cursorIndex] past what it read or wrote */
class ByteBuffer(private val raw: ByteArray) {
    private val buffer = java.nio.ByteBuffer.wrap(raw)

    var cursorIndex: Int
        get() = buffer.position()
        set(value) {
            buffer.position(value)
        }

    constructor(size: Int) : this(ByteArray(size))

    fun get(): Byte = buffer.get()
    fun getUShort(): Int = buffer.getShort().toInt() and 0xFFFF
    fun getInt(): Int = buffer.getInt()
    fun getLong(): Long = buffer.getLong()

    fun put(b: Byte) {
        buffer.put(b)
    }

    fun putShort(s: Short) {
        buffer.putShort(s)
    }

    fun putInt(i: Int) {
        buffer.putInt(i)
    }

    fun putLong(l: Long) {
        buffer.putLong(l)
    }

    fun array(): ByteArray = raw
}
