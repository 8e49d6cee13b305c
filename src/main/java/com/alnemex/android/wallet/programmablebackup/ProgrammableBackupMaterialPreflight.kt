/*
 * Shared helpers: strict UTF-8 decoding that wraps every decoding error in the validation
 * exception, and SHA-256 digests rendered as lowercase hex. It also holds the hex encoder, a
 * throwing helper typed Nothing so it can end elvis and if expressions, and an ASCII range test.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Decodes UTF-8 with malformed and unmappable sequences rejected.
 * @throws ProgrammableBackupMaterialValidationException.
 */
fun strictProgrammableBackupUtf8(value: ByteArray): String = try {
    StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(value))
        .toString()
} catch (exception: Exception) {
    throw ProgrammableBackupMaterialValidationException(cause = exception)
}

fun programmableBackupSha256Hex(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value)
        .programmableBackupLowerHex()

/**
 * Masking with 0xff turns a signed byte into 0..255, so each byte gives exactly two digits; for
 * example, -1 becomes ff.
 */
fun ByteArray.programmableBackupLowerHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

fun invalidProgrammableBackupMaterial(message: String): Nothing =
    throw ProgrammableBackupMaterialValidationException(message)

internal fun Char.isAscii(): Boolean = code in 0..0x7f
