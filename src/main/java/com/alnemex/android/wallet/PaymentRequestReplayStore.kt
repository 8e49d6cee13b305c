package com.alnemex.android.wallet

/**
 * True only for exactly bytes * 2 lowercase hex digits; a 32-byte value needs 64 characters.
 */
private fun isLowerHex(value: String, bytes: Int): Boolean =
    value.length == bytes * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }

// Printable ASCII only, without spaces, and a UTF-8 length within the given bounds.
private fun isAsciiIdentifier(value: String, minimum: Int, maximum: Int): Boolean {
    val byteLength = value.toByteArray(Charsets.UTF_8).size
    return byteLength in minimum..maximum && value.all { it.code in 33..126 }
}
