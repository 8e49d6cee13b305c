package com.alnemex.android.wallet.balance

import com.alnemex.android.wallet.KaspaNetwork

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Upper bound for output indices: the unsigned 32-bit maximum, 4294967295.
 */
private const val maximumOutputIndex: Long = UInt.MAX_VALUE.toLong()

/**
 * 1 to 64 characters, and the first must be a lowercase letter or digit.
 */
private val sourceIdPattern = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")

private val transactionIdPattern = Regex("^[0-9a-f]{64}$")

private val lowerHexPattern = Regex("^[0-9a-f]+$")

private val scriptHexPattern = Regex("^[0-9a-fA-F]+$")

private val unsignedDecimalPattern = Regex("^(0|[1-9][0-9]*)$")

private val covenantIdFieldNames =
    listOf("covenantId", "covenantID", "covenant_id")

private fun InputStream.readLimited(maximumBytes: Int): ByteArray {
    val buffer = ByteArrayOutputStream(minOf(maximumBytes, DEFAULT_BUFFER_SIZE))
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(chunk)
        if (count < 0) {
            break
        }
        // A zero-length read is not end of stream; only a negative count ends the loop.
        if (count == 0) {
            continue
        }
        // Checked before writing, so the buffer never exceeds maximumBytes; a body of exactly
        // maximumBytes passes.
        if (count > maximumBytes - buffer.size()) {
            throw WalletBalanceResponseTooLargeException()
        }
        buffer.write(chunk, 0, count)
    }
    return buffer.toByteArray()
}

private fun canonicalBaseUrl(rawValue: String): String {
    val uri = runCatching { URI(rawValue) }.getOrNull()
        ?: sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source URL is invalid",
        )
    val host = uri.host
    // Only a bare https origin passes: no credentials, query, fragment, or path other than "/".
    if (uri.scheme?.lowercase(Locale.US) != "https" || host.isNullOrBlank() ||
        uri.userInfo != null ||
        uri.rawQuery != null ||
        uri.rawFragment != null ||
        !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/"
    ) {
        sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source URL is invalid",
        )
    }
    return URI(
        "https",
        null,
        host.lowercase(Locale.US),
        uri.port,
        null,
        null,
        null,
    ).toASCIIString()
}

private fun networkWireValue(network: KaspaNetwork): String =
    when (network) {
        KaspaNetwork.Mainnet -> "mainnet"
        KaspaNetwork.Testnet -> "testnet"
    }

private fun decodeCanonicalHex(value: String): ByteArray {
    // Rejects empty, odd-length or uppercase hex.
    if (value.length % 2 != 0 || !lowerHexPattern.matches(value)) {
        sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source registry public key is invalid",
        )
    }
    return ByteArray(value.length / 2) { index ->
        val offset = index * 2
        value.substring(offset, offset + 2).toInt(16).toByte()
    }
}

private fun snapshotHash(
    network: String,
    address: String,
    utxos: List<WalletBalanceUtxo>,
): String {
    // The v2 format, which also hashes the spend class, is used only when some UTXO is not Normal.
    val versioned = utxos.any { it.spendClass != WalletBalanceSpendClass.Normal }
    // One line each for the header, network and address, then one per UTXO.
    val lines = buildList(utxos.size + 3) {
        add(
            if (versioned) {
                "alnemex-wallet-balance-snapshot-v2"
            } else {
                "alnemex-wallet-balance-snapshot-v1"
            },
        )
        add(network)
        add(address)
        utxos.forEach { utxo ->
            add(
                buildString(128) {
                    append(utxo.transactionId)
                    append(':')
                    append(utxo.outputIndex)
                    append(':')
                    append(utxo.amountSompi)
                    append(':')
                    // A UTXO without blockDaaScore throws IllegalArgumentException instead of
                    // hashing.
                    append(requireNotNull(utxo.blockDaaScore))
                    append(':')
                    append(if (utxo.isCoinbase) '1' else '0')
                    if (versioned) {
                        append(':')
                        append(utxo.spendClass.persistedValue)
                    }
                },
            )
        }
    }
    val digest = MessageDigest.getInstance("SHA-256")
    // List order changes the hash. There is no trailing newline, and non-ASCII characters encode
    // as '?'.
    digest.update(lines.joinToString(separator = "\n").toByteArray(Charsets.US_ASCII))
    return digest.digest().toLowerHex()
}

private fun ByteArray.toLowerHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xFF) }

private fun malformedSource(message: String): Nothing =
    sourceFailure(WalletBalanceFailureClass.MalformedResponse, message)

private fun sourceFailure(failureClass: WalletBalanceFailureClass, message: String): Nothing =
    throw WalletBalanceSourceException(failureClass, message)
