/*
 * High-water store bound to one scope digest, with suspending observe and record calls that each
 * return a high-water result.
 */
package com.alnemex.android.wallet

interface GuardedMainnetRuntimeHighWaterStore {
    val boundScopeDigest: ByteArray
    suspend fun observe(): GuardedMainnetHighWaterResult
    suspend fun record(
        config: VerifiedGuardedMainnetConfig,
    ): GuardedMainnetHighWaterResult
}
