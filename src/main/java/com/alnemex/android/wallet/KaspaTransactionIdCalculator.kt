/*
 * Works out a transaction id from a JSON transaction model. It writes version, inputs, outputs,
 * lockTime, subnetwork id, gas and payload as little-endian bytes and hashes them with BLAKE2b-256
 * keyed by "TransactionID". Each input's script is written with zero length, so nothing
 * signature-related is hashed. Any missing field, bad hex or parse error is caught by runCatching
 * and gives null.
 */
package com.alnemex.android.wallet

import com.alnemex.android.protocol.Hex
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.json.JSONObject
import java.io.ByteArrayOutputStream

object KaspaTransactionIdCalculator {
    private val transactionIdKey = "TransactionID".toByteArray(Charsets.UTF_8)

    fun transactionIdHexFromModelJson(value: String): String? {
        return runCatching {
            val root = JSONObject(value)
            val output = ByteArrayOutputStream()
            output.writeU16Le(root.getInt("version"))

            val inputs = root.getJSONArray("inputs")
            // Counts and byte-string lengths go through writeLen, so each is written as 8
            // little-endian bytes.
            output.writeLen(inputs.length())
            for (index in 0 until inputs.length()) {
                val input = inputs.getJSONObject(index)
                val outpoint = input.getJSONObject("previousOutpoint")
                output.writeOutpoint(
                    transactionIdHex = outpoint.getString("transactionId"),
                    index = outpoint.getInt("index"),
                )
                output.writeVarBytes(byteArrayOf())
                output.writeU64Le(input.getUnsignedLong("sequence"))
            }

            val outputs = root.getJSONArray("outputs")
            output.writeLen(outputs.length())
            for (index in 0 until outputs.length()) {
                val outputJson = outputs.getJSONObject(index)
                val scriptPublicKey = outputJson.getJSONObject("scriptPublicKey")
                output.writeU64Le(outputJson.getUnsignedLong("amount"))
                output.writeU16Le(scriptPublicKey.getInt("version"))
                output.writeVarBytes(Hex.decode(scriptPublicKey.getString("scriptPublicKey")))
            }

            output.writeU64Le(root.getUnsignedLong("lockTime"))
            // The subnetwork id is written as raw decoded bytes with no length prefix.
            output.write(Hex.decode(root.getString("subnetworkId")))
            output.writeU64Le(root.getUnsignedLong("gas"))
            output.writeVarBytes(Hex.decode(root.getString("payload")))
            blake2b256Keyed(output.toByteArray(), transactionIdKey).toHex()
        }.getOrNull()?.takeIf { it.length == 64 && it.all { char -> char in '0'..'9' || char in 'a'..'f' } }
    }

    private fun ByteArrayOutputStream.writeOutpoint(
        transactionIdHex: String,
        index: Int,
    ) {
        // The id is made exactly 32 bytes: 30 decoded bytes get two leading zero bytes, and 40 are
        // cut to their first 32.
        val txId = Hex.decode(transactionIdHex.trim()).let { value ->
            when {
                value.size == 32 -> value
                value.size < 32 -> ByteArray(32 - value.size) + value
                else -> value.copyOfRange(0, 32)
            }
        }
        write(txId)
        writeU32Le(index.toLong())
    }

    private fun ByteArrayOutputStream.writeVarBytes(bytes: ByteArray) {
        writeLen(bytes.size)
        write(bytes)
    }

    private fun ByteArrayOutputStream.writeLen(value: Int) {
        writeU64Le(value.toLong())
    }

    private fun ByteArrayOutputStream.writeU16Le(value: Int) {
        write(value and 0xff)
        // Only the low 16 bits are written, so 0x1234 becomes the bytes 34 then 12.
        write(value ushr 8 and 0xff)
    }

    private fun ByteArrayOutputStream.writeU32Le(value: Long) {
        write((value and 0xff).toInt())
        write((value ushr 8 and 0xff).toInt())
        write((value ushr 16 and 0xff).toInt())
        write((value ushr 24 and 0xff).toInt())
    }

    private fun ByteArrayOutputStream.writeU64Le(value: Long) {
        write((value and 0xff).toInt())
        write((value ushr 8 and 0xff).toInt())
        write((value ushr 16 and 0xff).toInt())
        write((value ushr 24 and 0xff).toInt())
        write((value ushr 32 and 0xff).toInt())
        write((value ushr 40 and 0xff).toInt())
        write((value ushr 48 and 0xff).toInt())
        // The value 1 is written as 01 followed by seven 00 bytes.
        write((value ushr 56 and 0xff).toInt())
    }

    /**
     * A JSON number is truncated by toLong, and a string is parsed as unsigned.
     * "18446744073709551615" becomes -1 and is written as eight ff bytes, while a negative string
     * throws.
     */
    private fun JSONObject.getUnsignedLong(name: String): Long {
        val value = get(name)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toULong().toLong()
            else -> value.toString().trim().toULong().toLong()
        }
    }

    private fun blake2b256Keyed(
        data: ByteArray,
        key: ByteArray,
    ): ByteArray {
        // The output is 32 bytes, keyed, with no salt or personalization.
        val digest = Blake2bDigest(key, 32, null, null)
        digest.update(data, 0, data.size)
        return ByteArray(32).also { output -> digest.doFinal(output, 0) }
    }

    private fun ByteArray.toHex(): String {
        // Each byte becomes two lowercase hex digits, and a negative byte is shown in its unsigned
        // form, so -1 gives "ff".
        return joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
