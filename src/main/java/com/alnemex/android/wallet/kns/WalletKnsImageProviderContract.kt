/*
 * Fixed protocol values for the image provider: version 1, the audience name, the domain strings
 * for challenges, receipts, not-accepted replies and references, and a 60-second maximum challenge
 * lifetime.
 */
package com.alnemex.android.wallet.kns

object WalletKnsImageProviderContract {
    const val Version = 1
    const val Audience = "alnemex-wallet-v2-kns-image-provider"
    const val ChallengeDomain = "ALNEMEX_KNS_IMAGE_PROVIDER_CHALLENGE_V1"
    const val ReceiptDomain = "ALNEMEX_KNS_IMAGE_PROVIDER_RECEIPT_V1"
    const val NotAcceptedDomain = "ALNEMEX_KNS_IMAGE_PROVIDER_NOT_ACCEPTED_V1"
    const val ReferenceDomain = "ALNEMEX_KNS_IMAGE_REFERENCE_V1"
    const val MaximumChallengeLifetimeMillis = 60_000L
}
