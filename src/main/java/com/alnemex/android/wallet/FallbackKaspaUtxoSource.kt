/*
 * Fetches the UTXOs of an address from a primary source and, when that call fails, times out or
 * returns an empty list, asks a fallback source instead, each under its own timeout. fetchResult
 * wraps every call in a Result, so a timeout or error becomes data. Cancellation is still
 * rethrown. fetchUtxos returns the first non-empty list, then any empty success, and throws only
 * when both sources failed.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaUtxo
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class FallbackKaspaUtxoSource(
    private val primary: KaspaUtxoSource = KaspaGrpcNodeClient(),
    private val fallback: KaspaUtxoSource = KaspaRestClient(),
    private val primaryTimeoutMillis: Long = 5_000,
    private val fallbackTimeoutMillis: Long = 12_000
) : KaspaUtxoSource {
    override suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo> {
        val primaryResult = fetchResult(primaryTimeoutMillis, primary, address)
        // Returning here means the fallback is never called when the primary has UTXOs.
        primaryResult.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }

        // An empty or failed primary answer is retried against the fallback source.
        val fallbackResult = fetchResult(fallbackTimeoutMillis, fallback, address)
        fallbackResult.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }

        val primaryError = primaryResult.exceptionOrNull()
        val fallbackError = fallbackResult.exceptionOrNull()
        // A successful but empty primary answer beats a failed fallback, e.g. primary returns an
        // empty list and REST throws, so the empty list is returned.
        if (primaryResult.isSuccess) return primaryResult.getOrThrow()
        if (fallbackResult.isSuccess) return fallbackResult.getOrThrow()

        throw when {
            // When both sources failed, the exception carries both messages and keeps the fallback
            // error as its cause.
            primaryError != null && fallbackError != null -> IOException(
                "Kaspa UTXO-Abfrage fehlgeschlagen: gRPC=${primaryError.message}; REST=${fallbackError.message}",
                fallbackError
            )
            primaryError != null -> primaryError
            fallbackError != null -> IOException("Kaspa REST-UTXO-Fallback fehlgeschlagen: ${fallbackError.message}", fallbackError)
            else -> return emptyList()
        }
    }

    private suspend fun fetchResult(
        timeoutMillis: Long,
        source: KaspaUtxoSource,
        address: String
    ): Result<List<NativeKaspaUtxo>> = runCatching {
        // withTimeoutOrNull yields null only on timeout, and that null becomes an IOException so
        // runCatching records it as a failure.
        withTimeoutOrNull(timeoutMillis) { source.fetchUtxos(address) }
            ?: throw IOException("Timed out waiting for $timeoutMillis ms")
    }.onFailure { if (it is CancellationException) throw it }
}
