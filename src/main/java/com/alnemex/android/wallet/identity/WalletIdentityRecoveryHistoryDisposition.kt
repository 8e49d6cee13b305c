/*
 * Marks a past identity key as retired or revoked, each with a wire string.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentityRecoveryHistoryDisposition(val wireValue: String) {
    Retired("retired"),
    Revoked("revoked"),
}
