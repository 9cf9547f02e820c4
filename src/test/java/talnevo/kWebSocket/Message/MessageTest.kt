/*
 * Checks the message layer in both directions. A client frame is built by hand and decoded by
 * UnipartMessage, and the builders' frames are compared byte by byte with expected headers. The
 * checks cover all three header length forms and the close, interop and clone builders.
 */
package talnevo.kWebSocket.Message

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import talnevo.kWebSocket.OpCode.OpCode
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class MessageTest {
    /** a client's frame: FIN + TEXT, the length in 7, 16 or 64 bits, masked payload */
    private fun clientFrame(payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.writeByte(0x81)
        when {
            // A client frame sets the mask bit 0x80 on the length byte. The value 126 announces a
            // 16-bit length and 127 a 64-bit one, both written big-endian.
            payload.size <= 125 -> data.writeByte(0x80 or payload.size)
            payload.size <= 0xFFFF -> { data.writeByte(0x80 or 126); data.writeShort(payload.size) }
            else -> { data.writeByte(0x80 or 127); data.writeLong(payload.size.toLong()) }
        }
        val mask = byteArrayOf(1, 2, 3, 4)
        data.write(mask)
        // Each payload byte is XORed with the mask byte at its index mod 4, so byte 5 uses
        // mask[1].
        data.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
        return out.toByteArray()
    }

    @Test
    fun `7, 16 and 64-bit lengths are decoded and encoded`() {
        // In a server frame the second byte has no mask bit. For 300 the bytes are 126, 1, 44,
        // since 1*256+44 = 300. For 70000 they are 127 and eight bytes ending 1, 17, 112, since
        // 65536+17*256+112 = 70000.
        val headers = mapOf(
            5 to byteArrayOf(0x81.toByte(), 5),
            300 to byteArrayOf(0x81.toByte(), 126, 1, 44),
            70000 to byteArrayOf(0x81.toByte(), 127, 0, 0, 0, 0, 0, 1, 17, 112))
        for ((size, header) in headers) {
            val text = "abcdefg".repeat(size).take(size)
            val decoded = UnipartMessage(clientFrame(text.toByteArray()))
            assertEquals(OpCode.TEXT, decoded.opcode)
            assertEquals(text, decoded.toString())
            assertEquals(size.toLong(), decoded.getContentSize())
            // The memory figure is eight per content byte, so 300 bytes give 2400.
            assertEquals(size * 8L, decoded.getMemoryTaken())

            val bytes = buildTextMessage(text).toBytes()
            assertArrayEquals(header, bytes[0])
            assertEquals(text, String(bytes.drop(1).flatMap { it.toList() }.toByteArray()))
        }
    }

    @Test
    fun `builders and clone`() {
        assertEquals(OpCode.CONNECTION_CLOSED, buildCloseToken("bye").opcode)
        assertEquals("bye", buildCloseToken("bye").toString())
        val empty = talnevo.kWebSocket.Message.Builder.buildCloseToken(null)
        // 0x88 is FIN plus opcode 8, and the length 0 means a null reason gives one header-only
        // array.
        assertArrayEquals(byteArrayOf(0x88.toByte(), 0), empty.toBytes().single())

        val interop = buildInteropMessage("ça")
        // size counts UTF-8 bytes: ç takes two and a takes one.
        assertEquals(3, interop.size)
        assertEquals("ça", interop.string)

        val original = buildTextMessage("one")
        val clone = original.clone()
        // Adding to the clone leaves the original's content unchanged.
        clone.add("two")
        assertEquals("one", original.toString())
        assertEquals("onetwo", clone.toString())
        assertEquals(OpCode.TEXT, clone.opcode)
    }
}
