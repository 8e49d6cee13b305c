/*
 * Holds the data one payment card renders: six optional detail fields plus separate expired and
 * invalid flags.
 */
package com.alnemex.android.ui.wallet

data class WalletV2PaymentCardState(
    val kind: WalletV2PaymentCardKind,
    val titleSource: String,
    val amountSompi: Long?,
    val memo: String?,
    val recipientAddress: String?,
    val expiresAtMillis: Long?,
    val txId: String?,
    val warningSource: String?,
    val isExpired: Boolean,
    val isInvalid: Boolean,
)
