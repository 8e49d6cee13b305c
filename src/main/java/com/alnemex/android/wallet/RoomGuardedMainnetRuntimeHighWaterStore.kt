package com.alnemex.android.wallet

/**
 * Every call is passed unchanged to the wrapped store, and this class adds no logic of its own.
 */
class RoomGuardedMainnetRuntimeHighWaterStore(
    private val store: RoomGuardedMainnetHighWaterStore
) : GuardedMainnetRuntimeHighWaterStore {
    override fun getBoundScopeDigest(): ByteArray = store.boundScopeDigest
    override suspend fun observe(): GuardedMainnetHighWaterResult =
        store.observe()

    override suspend fun record(
        config: VerifiedGuardedMainnetConfig
    ): GuardedMainnetHighWaterResult = store.record(config)
}
