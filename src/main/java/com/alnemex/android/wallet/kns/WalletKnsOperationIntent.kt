package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * Signable wallet commitment for a KNS lifecycle transaction.
 */
data class WalletKnsOperationIntent(
    val version: Int = Version,
    val intentId: String,
    val operation: WalletKnsOperation,
    val network: CoreNetwork,
    val domainOrAsset: String,
    val payloadSha256: String,
    val ownerRoute: WalletAddressRoute,
    val fundingRoute: WalletAddressRoute,
    val targetAddress: String?,
    val commitSompi: Long?,
    val revealSompi: Long?,
    val maxFeeSompi: Long,
    val identitySequence: Long,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
) {
    fun validate(): WalletKnsOperationIntent = WalletKnsOperationIntentCodec.validate(this)

    /**
     * Passes the caller's current time to the codec along with the intent.
     */
    fun validate(nowMillis: Long): WalletKnsOperationIntent =
        WalletKnsOperationIntentCodec.validate(this, nowMillis)

    fun canonicalJson(): String = WalletKnsOperationIntentCodec.canonicalJson(this)

    fun intentSha256(): String = WalletKnsOperationIntentCodec.intentSha256(this)

    companion object {
        // Default for the version parameter, so an intent built without an explicit version
        // carries this value.
        const val Version = 1

        const val SignatureDomain = "ALNEMEX_KNS_OPERATION_INTENT_V1"

        // Five minutes: 5 * 60_000 = 300,000 ms.
        const val MaximumTtlMillis = 5 * 60_000L
    }
}
