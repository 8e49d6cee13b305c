/*
 * Four contact rotation statuses, each with the lowercase string written for it.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentityContactStatus(val wireValue: String) {
    Current("current"),
    Grace("grace"),
    RolledBack("rolled_back"),
    Revoked("revoked"),
}
