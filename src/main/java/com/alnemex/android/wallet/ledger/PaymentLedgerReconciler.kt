/*
 * Reconciles one observed chain update with a stored payment ledger event. `apply` checks the
 * wallet root and the event's validity, then hands the update to the builder for its kind. Each
 * builder throws through `paymentLedgerFail`, returns null when the event already reflects the
 * update, or returns a `Transition`. `apply` then raises the revision, stamps the change time,
 * revalidates the result and builds an audit record that pairs the prior status and txId with the
 * new ones.
 */
package com.alnemex.android.wallet.ledger

/** Validates a chain update against a ledger event and produces the resulting mutation and revision record. */
object PaymentLedgerReconciler {
    fun apply(expectedWalletRootId: String, event: PaymentLedgerEvent, update: PaymentLedgerChainUpdate): PaymentLedgerMutation {
        if (!PaymentLedgerCanonical.isRootId(expectedWalletRootId) || !event.isValid()) paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest)
        if (event.walletRootId != expectedWalletRootId) paymentLedgerFail(PaymentLedgerFailureCode.WalletMismatch)
        // A null transition means nothing changes, so the original event comes back with no
        // revision.
        val transition = when (update) {
            is PaymentLedgerChainUpdate.BindPending -> bindPending(event, update)
            is PaymentLedgerChainUpdate.Accept -> accept(event, update)
            is PaymentLedgerChainUpdate.Reorg -> reorg(event, update)
            is PaymentLedgerChainUpdate.Replace -> replace(event, update)
        } ?: return PaymentLedgerMutation(event = event, revision = null)
        // The revision counts up from the stored event, e.g. 3 becomes 4. Builders reject
        // observation times earlier than the stored `updatedAtMillis`, so this stamp never moves
        // backwards, though an equal time passes.
        val next = transition.event.copy(
            revision = event.revision + 1,
            updatedAtMillis = transition.changedAtMillis,
        )
        if (!next.isValid()) paymentLedgerFail(PaymentLedgerFailureCode.InvalidTransition)
        // Previous status and txId come from the stored event, not from `next`, so the record
        // holds both the before and after states.
        val revision = PaymentLedgerCanonical.revision(
            event = next,
            reason = transition.reason,
            previousStatus = event.status,
            previousTxId = event.txId,
            replacementTxId = transition.replacementTxId,
            changedAtMillis = transition.changedAtMillis,
        )
        return PaymentLedgerMutation(next, revision)
    }

    private fun bindPending(event: PaymentLedgerEvent, update: PaymentLedgerChainUpdate.BindPending): Transition? {
        requireTxId(update.txId)
        // This runs before the no-op check, so rebinding the same txId with a stale time still
        // fails rather than being ignored.
        if (update.observedAtMillis < event.updatedAtMillis || event.status != PaymentLedgerStatus.Pending ||
            event.txId != null && event.txId != update.txId
        ) paymentLedgerFail(PaymentLedgerFailureCode.InvalidTransition)
        if (event.txId == update.txId) return null
        return Transition(
            event = event.copy(txId = update.txId),
            reason = PaymentLedgerRevisionReason.PendingTransactionBound,
            changedAtMillis = update.observedAtMillis,
            replacementTxId = null,
        )
    }

    private fun accept(event: PaymentLedgerEvent, update: PaymentLedgerChainUpdate.Accept): Transition? {
        requireTxId(update.txId)
        // An Accept repeated for the same txId is a no-op even when its time is older than the
        // last update.
        if (event.status == PaymentLedgerStatus.Accepted && event.txId == update.txId) return null
        // True only when a Replaced event now sees its recorded replacement txId confirmed.
        val isReplacement = event.status == PaymentLedgerStatus.Replaced && event.replacedByTxId == update.txId
        // Otherwise only Pending or Reorged events may be accepted, and a bound txId must match. A
        // Pending event with no txId accepts any valid hash.
        if (update.acceptedAtMillis < event.updatedAtMillis ||
            event.status !in setOf(PaymentLedgerStatus.Pending, PaymentLedgerStatus.Reorged) && !isReplacement ||
            event.txId != null && event.txId != update.txId && !isReplacement
        ) paymentLedgerFail(PaymentLedgerFailureCode.InvalidTransition)
        // The accepted txId is adopted and any replacement link is cleared.
        val accepted = event.copy(
            status = PaymentLedgerStatus.Accepted,
            txId = update.txId,
            replacedByTxId = null,
            chainAcceptedAtMillis = update.acceptedAtMillis,
        )
        val reason = when {
            isReplacement -> PaymentLedgerRevisionReason.ReplacementAccepted
            event.status == PaymentLedgerStatus.Reorged -> PaymentLedgerRevisionReason.ChainReaccepted
            else -> PaymentLedgerRevisionReason.ChainAccepted
        }
        // The replacement txId goes into the record only for the replacement case.
        return Transition(accepted, reason, update.acceptedAtMillis, if (isReplacement) update.txId else null)
    }

    private fun reorg(event: PaymentLedgerEvent, update: PaymentLedgerChainUpdate.Reorg): Transition? {
        requireTxId(update.txId)
        // A stale time and a txId mismatch both report `TransactionMismatch`, and this is checked
        // before the status.
        if (update.observedAtMillis < event.updatedAtMillis || event.txId != update.txId)
            paymentLedgerFail(PaymentLedgerFailureCode.TransactionMismatch)
        // A repeated reorg is a no-op, and only an Accepted event can move to Reorged.
        if (event.status == PaymentLedgerStatus.Reorged) return null
        if (event.status != PaymentLedgerStatus.Accepted) paymentLedgerFail(PaymentLedgerFailureCode.InvalidTransition)
        return Transition(
            event = event.copy(status = PaymentLedgerStatus.Reorged),
            reason = PaymentLedgerRevisionReason.ChainReorged,
            changedAtMillis = update.observedAtMillis,
            replacementTxId = null,
        )
    }
    private fun replace(event: PaymentLedgerEvent, update: PaymentLedgerChainUpdate.Replace): Transition? {
        requireTxId(update.originalTxId)
        requireTxId(update.replacementTxId)
        // The replacement must differ from the original, and the event must still carry the
        // original txId, which is kept.
        if (update.originalTxId == update.replacementTxId || update.observedAtMillis < event.updatedAtMillis ||
            event.txId != update.originalTxId
        ) paymentLedgerFail(PaymentLedgerFailureCode.TransactionMismatch)
        if (event.status == PaymentLedgerStatus.Replaced && event.replacedByTxId == update.replacementTxId) return null
        // A Replaced event that names another replacement is absent from this set, so it fails.
        if (event.status !in setOf(PaymentLedgerStatus.Pending, PaymentLedgerStatus.Accepted, PaymentLedgerStatus.Reorged))
            paymentLedgerFail(PaymentLedgerFailureCode.InvalidTransition)
        return Transition(
            event = event.copy(status = PaymentLedgerStatus.Replaced, replacedByTxId = update.replacementTxId),
            reason = PaymentLedgerRevisionReason.TransactionReplaced,
            changedAtMillis = update.observedAtMillis,
            replacementTxId = update.replacementTxId,
        )
    }
    /**
     * A malformed hash counts as a bad request, not an invalid transition.
     */
    private fun requireTxId(value: String) { if (!PaymentLedgerCanonical.isHash(value)) paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest) }
    private data class Transition(
        val event: PaymentLedgerEvent,
        val reason: PaymentLedgerRevisionReason,
        val changedAtMillis: Long,
        val replacementTxId: String?,
    )
}
