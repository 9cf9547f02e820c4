package talnevo.SHA1

import talnevo.UTF8Encoding.encode
import java.security.MessageDigest
import java.util.Base64

/** SHA-1 digest of the UTF-8 bytes of a string */
fun sha1(s: String): ByteArray = MessageDigest.getInstance("SHA-1").digest(encode(s))

fun base64Encode(raw: ByteArray): String = Base64.getEncoder().encodeToString(raw)
