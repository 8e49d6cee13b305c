/*
 * Bundles one authorized safe-send, with its recipient admission and confirmation, together with
 * the ledger fields recorded for it under a wallet root.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.send.WalletSafeSendAuthorizedConfirmation
import com.alnemex.android.wallet.send.WalletSafeSendRecipientAdmission

/**
 * As a data class, it compares by value across all eleven fields, and its five nullable fields may
 * be absent.
 */
data class PaymentLedgerSafeSendRecord(
    val walletRootId: String,
    val admission: WalletSafeSendRecipientAdmission,
    val confirmation: WalletSafeSendAuthorizedConfirmation,
    val classification: PaymentLedgerClassification,
    val outputIndex: Int,
    val sourceAddress: String?,
    val counterpartyLabel: String?,
    val memo: String?,
    val relationship: PaymentLedgerRelationship?,
    val relatedEventId: String?,
    val recordedAtMillis: Long,
)
