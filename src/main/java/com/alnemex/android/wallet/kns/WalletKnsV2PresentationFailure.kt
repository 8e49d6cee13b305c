/*
 * Failure reasons carried by WalletKnsV2PresentationException, one for each kind of rejection.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsV2PresentationFailure {
    InvalidInput,
    DomainUnavailable,
    PaidTestnetUnsupported,
    NoDomain,
    FeeUnavailable,
    ProfileUnavailable,
}
