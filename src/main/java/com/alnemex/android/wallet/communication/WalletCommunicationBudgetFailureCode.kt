/*
 * Lists every reason evaluation can fail, each with a fixed lowercase wire string.
 */
package com.alnemex.android.wallet.communication

enum class WalletCommunicationBudgetFailureCode(val wireValue: String) {
    InvalidRequest("invalid_request"),
    InvalidPolicy("invalid_policy"),
    InvalidIdentity("invalid_identity"),
    InvalidSnapshot("invalid_snapshot"),
    RefreshRequired("refresh_required"),
    SourceUnavailable("source_unavailable")
}
