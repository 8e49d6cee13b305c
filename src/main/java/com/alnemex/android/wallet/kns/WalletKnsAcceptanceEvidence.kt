/*
 * Acceptance evidence kinds; every kind except Unverified counts as authoritative.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsAcceptanceEvidence {
    NodeAccepted,
    AlreadyAccepted,
    Unverified,
    ;

    val isAuthoritative: Boolean get() = this != Unverified
}
