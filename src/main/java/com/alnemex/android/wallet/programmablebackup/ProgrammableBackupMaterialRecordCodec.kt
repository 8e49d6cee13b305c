package com.alnemex.android.wallet.programmablebackup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

private const val MetadataVersion = 1
private const val MaximumMetadataStringBytes = 256

private fun metadataBytes(block: (DataOutputStream) -> Unit): ByteArray =
    ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use(block)
        bytes.toByteArray()
    }

private fun <T> metadataInput(
    encoded: ByteArray,
    maximumBytes: Int,
    block: (DataInputStream) -> T,
): T {
    // Empty input or input over the caller's limit is rejected before parsing.
    if (encoded.isEmpty() || encoded.size > maximumBytes) {
        metadataError()
    }
    return DataInputStream(ByteArrayInputStream(encoded)).use { input ->
        val decoded = block(input)
        // Trailing bytes are rejected, so each value has exactly one accepted encoding.
        if (input.available() != 0) {
            metadataError()
        }
        decoded
    }
}

private fun DataOutputStream.writeMetadataString(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // Empty strings are never written, matching the reader's 1..256 byte range.
    if (bytes.isEmpty() || bytes.size > MaximumMetadataStringBytes) {
        metadataError()
    }
    writeInt(bytes.size)
    write(bytes)
}

private fun DataInputStream.readMetadataString(): String {
    val length = readInt()
    // The length must be 1..256 and fit within the remaining bytes before anything is allocated or
    // read.
    if (length !in 1..MaximumMetadataStringBytes || length > available()) {
        metadataError()
    }
    val bytes = ByteArray(length)
    readFully(bytes)
    return strictProgrammableBackupUtf8(bytes)
}

/**
 * A one-byte presence flag, then the string only when it is non-null.
 */
private fun DataOutputStream.writeNullableMetadataString(value: String?) {
    writeBoolean(value != null)
    if (value != null) {
        writeMetadataString(value)
    }
}

private fun DataInputStream.readNullableMetadataString(): String? =
    if (readBoolean()) {
        readMetadataString()
    } else {
        null
    }

private fun metadataError(): Nothing =
    throw ProgrammableBackupMaterialCorruptionException("Invalid encrypted metadata encoding")
