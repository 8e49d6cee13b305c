/*
 * Adapts a RoomGuardedMainnetHighWaterStore to the GuardedMainnetRuntimeHighWaterStore interface
 * by passing the scope digest, observe and record straight through to the wrapped store.
 */
package com.alnemex.android.wallet

internal class RoomGuardedMainnetRuntimeHighWaterStore(
    private val store: RoomGuardedMainnetHighWaterStore
) : GuardedMainnetRuntimeHighWaterStore {
    override val boundScopeDigest: ByteArray get() = store.boundScopeDigest
    override suspend fun observe(): GuardedMainnetHighWaterResult =
        store.observe()

    override suspend fun record(
        config: VerifiedGuardedMainnetConfig
    ): GuardedMainnetHighWaterResult = store.record(config)
}
