package talnevo.UTF8Encoding

/** UTF-8 bytes of a string */
fun encode(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

/** same as [encode], called on the string itself */
@JvmName("encodeString")
fun String.encode(): ByteArray = encode(this)

/** the string that UTF-8 bytes stand for */
fun decode(raw: ByteArray): String = String(raw, Charsets.UTF_8)
