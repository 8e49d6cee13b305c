/*
 * Pins one attestor key for a watchtower, scoped to an audience, a network and an inclusive
 * validity window, and rejects malformed fields when constructed. The constructor is private, so
 * pins come only from the companion: resolve returns the first production pin matching every
 * identity field and valid at the given time, or null, and makeTestingPin builds a pin only in
 * debug builds.
 */
package com.alnemex.android.wallet

import com.alnemex.android.BuildConfig

class InactivityRecoveryChainBindingEvidenceTrustPinV1 private constructor(
    val watchtowerId: String,
    val attestorPublicKeyHex: String,
    val attestorKeyId: String,
    val audience: String,
    val network: InactivityRecoveryChainBindingNetworkV1,
    val validFromMillis: Long,
    val validUntilMillis: Long
) {
    /**
     * For Testnet this gives "testnet-10", which differs from the enum's wireValue "testnet".
     */
    val networkId: String
        get() =
            when (network) {
                InactivityRecoveryChainBindingNetworkV1.Devnet -> "devnet"
                InactivityRecoveryChainBindingNetworkV1.Testnet -> "testnet-10"
            }

    init {
        // An empty id fails on length, because all() is true for an empty string.
        require(watchtowerId.length in 1..64 && watchtowerId.all { it in 'a'..'z' || it in '0'..'9' || it == '-' })
        require(attestorPublicKeyHex.isLowerHex(32))
        require(attestorKeyId.isLowerHex(32))
        require(
            audience.length in 1..96 &&
                audience.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '.' || it == ':' || it == '_' }
        )
        // Equal bounds are allowed and cover exactly one millisecond; a start of zero or below is
        // rejected.
        require(validFromMillis > 0L && validUntilMillis >= validFromMillis)
    }

    /**
     * Both ends are inclusive: with bounds 100 and 200, times 100 and 200 pass and 201 fails.
     */
    fun isValidAt(nowMillis: Long): Boolean = validFromMillis <= nowMillis && nowMillis <= validUntilMillis

    internal companion object TrustStore {
        private val productionPins: List<InactivityRecoveryChainBindingEvidenceTrustPinV1> = emptyList()

        fun resolve(
            watchtowerId: String,
            attestorKeyId: String,
            audience: String,
            network: InactivityRecoveryChainBindingNetworkV1,
            nowMillis: Long
        ): InactivityRecoveryChainBindingEvidenceTrustPinV1? = productionPins.firstOrNull { pin ->
            pin.watchtowerId == watchtowerId &&
                pin.attestorKeyId == attestorKeyId &&
                pin.audience == audience &&
                pin.network == network &&
                pin.isValidAt(nowMillis)
        }

        fun makeTestingPin(
            watchtowerId: String,
            attestorPublicKeyHex: String,
            attestorKeyId: String,
            audience: String,
            network: InactivityRecoveryChainBindingNetworkV1,
            validFromMillis: Long,
            validUntilMillis: Long
        ): InactivityRecoveryChainBindingEvidenceTrustPinV1 {
            // Throws IllegalStateException outside debug builds, before init validation runs.
            check(BuildConfig.DEBUG)
            return InactivityRecoveryChainBindingEvidenceTrustPinV1(
                watchtowerId = watchtowerId,
                attestorPublicKeyHex = attestorPublicKeyHex,
                attestorKeyId = attestorKeyId,
                audience = audience,
                network = network,
                validFromMillis = validFromMillis,
                validUntilMillis = validUntilMillis
            )
        }
    }
}
