/*
 * Lists the evidence kinds with their persisted string values. Common-input evidence counts as
 * publicly linked, while known-change and internal-transfer evidence only count as possibly
 * linked.
 */
package com.alnemex.android.wallet.privacy

enum class WalletPrivacyEvidenceKind(val persistedValue: String) {
    CommonInput("common_input"),
    KnownChange("known_change"),
    InternalTransfer("internal_transfer");

    val linkageLevel: WalletPrivacyLinkageLevel
        get() = if (this == CommonInput) {
            WalletPrivacyLinkageLevel.PubliclyLinked
        } else {
            WalletPrivacyLinkageLevel.PossiblyLinked
        }
}
