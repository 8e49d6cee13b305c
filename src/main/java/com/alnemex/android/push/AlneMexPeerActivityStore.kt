/*
 * Keeps, for each normalized pair of local wallet address and peer address, the highest accepted
 * timestamp of received-activity evidence. It merges a persisted value with an in-memory map that
 * is exposed as a StateFlow. Reads and records both run under one lock. A read folds the persisted
 * value into the in-memory map, and a record writes to persistence only when its candidate is
 * newer than anything known. Timestamps must be positive and at most 30 seconds ahead of the
 * clock.
 */
package com.alnemex.android.push

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * Local store for the newest evidence that a remote peer received activity,
 * keyed by the normalized local wallet address and peer address.
 */
class AlneMexPeerActivityStore private constructor(
    private val persistence: AlneMexPeerActivityPersistence,
    private val clock: () -> Long,
    private val runtime: AlneMexPeerActivityRuntime,
    private val serializationLock: Any,
) {
    /** Uses one in-memory source and lock shared across the application process. */
    constructor(context: Context) : this(
        persistence = SharedPreferencesPeerActivityPersistence(
            context.applicationContext.getSharedPreferences(
                preferencesName,
                Context.MODE_PRIVATE,
            )
        ),
        clock = System::currentTimeMillis,
        runtime = processRuntime,
        serializationLock = processSerializationLock,
    )

    /** The [testing] marker keeps this overload apart from the private primary constructor. */
    internal constructor(
        persistence: AlneMexPeerActivityPersistence,
        clock: () -> Long,
        testing: Unit,
        runtime: AlneMexPeerActivityRuntime = AlneMexPeerActivityRuntime(),
        serializationLock: Any = Any(),
    ) : this(persistence, clock, runtime, serializationLock)

    val activities: StateFlow<Map<AlneMexPeerActivityKey, Long>> = runtime.activities

    fun latestReceivedAtMillis(localWalletAddress: String?, peerAddress: String?): Long? {
        val key = normalizedKey(localWalletAddress, peerAddress) ?: return null
        return synchronized(serializationLock) {
            val persisted = persistence.read(key)
                ?.let { validTimestampOrNull(it, clock()) }
            // Takes the larger of the valid persisted value and the in-memory value, and hands it
            // to runtime.publishMaximum so observers also see a value that was only persisted; if
            // neither exists the result is null.
            listOfNotNull(persisted, runtime.activities.value[key]).maxOrNull()?.also { timestamp ->
                runtime.publishMaximum(key, timestamp)
            }
        }
    }

    fun record(
        localWalletAddress: String?,
        peerAddress: String?,
        timestampMillis: Long,
        signal: AlneMexPeerActivitySignal,
    ): Long? {
        // Signals that are not evidence of received activity are ignored before any key or clock
        // work.
        if (!signal.isReceivedActivityEvidence) return null
        val key = normalizedKey(localWalletAddress, peerAddress) ?: return null
        val candidate = validTimestampOrNull(timestampMillis, clock()) ?: return null
        synchronized(serializationLock) {
            val persisted = persistence.read(key)
                ?.let { validTimestampOrNull(it, clock()) }
                ?: 0L
            val highestKnown = maxOf(persisted, runtime.activities.value[key] ?: 0L)
            // Writes only when strictly newer; e.g. persisted 1000, in-memory 1500, candidate 1200
            // gives no write and a newest value of 1500.
            if (candidate > highestKnown) persistence.write(key, candidate)
            val newest = maxOf(highestKnown, candidate)
            return runtime.publishMaximum(key, newest)
        }
    }

    companion object {
        private const val preferencesName = "alnemex_peer_activity_v1"
        private const val acceptedFutureClockSkewMillis = 30_000L
        private val processRuntime = AlneMexPeerActivityRuntime()
        private val processSerializationLock = Any()

        /**
         * Trims and lowercases with Locale.US, so " 0xAB " becomes "0xab"; null or blank input
         * gives null.
         */
        fun normalizedAddressOrNull(address: String?): String? =
            address?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }

        internal fun normalizedKey(
            localWalletAddress: String?,
            peerAddress: String?,
        ): AlneMexPeerActivityKey? {
            val local = normalizedAddressOrNull(localWalletAddress) ?: return null
            val peer = normalizedAddressOrNull(peerAddress) ?: return null
            // A pair whose two addresses normalize to the same value yields no key.
            if (local == peer) return null
            return AlneMexPeerActivityKey(local, peer)
        }

        internal fun validTimestampOrNull(timestampMillis: Long, nowMillis: Long): Long? {
            if (timestampMillis <= 0L || nowMillis <= 0L) return null
            // Saturate instead of overflowing when adding the allowed clock skew.
            val latestAccepted = if (nowMillis > Long.MAX_VALUE - acceptedFutureClockSkewMillis) {
                Long.MAX_VALUE
            } else {
                nowMillis + acceptedFutureClockSkewMillis
            }
            return timestampMillis.takeIf { it <= latestAccepted }
        }
    }
}
