/*
 * Holds one scheduled-payment job's scheduler record and checks it at two levels. validate()
 * checks each field's format and range, the network and artifact-profile pairing, and which of
 * lease, expected transaction, confirmed block and terminal transaction each status must or must
 * not carry. validatesTransition() compares this record with a proposed successor for one event
 * type. The successor must keep every contract field, raise the revision by exactly one, not move
 * updatedAtMillis backwards, and make a status move that event allows. validatesTransition() never
 * calls validate(), so callers needing both checks run them separately.
 */
package com.alnemex.android.wallet.scheduled

data class ScheduledPaymentSchedulerState(
    val schemaVersion: Int,
    val templateId: String,
    val jobId: String,
    val walletRootId: String,
    val network: String,
    val variant: String,
    val artifactProfile: String,
    val contractOutpoint: ScheduledPaymentSchedulerOutpoint,
    val covenantId: String,
    val contractValue: Long,
    val executeAfter: Long,
    val executorPublicKeyHex: String,
    val executorBounty: Long,
    val status: ScheduledPaymentSchedulerStatus,
    val revision: Long,
    val attemptCount: Long,
    val nextCheckAtMillis: Long,
    val lastObservedChainTime: Long?,
    val lease: ScheduledPaymentSchedulerLease?,
    val expectedExecuteTransactionId: String?,
    val confirmedBlockHash: String?,
    val terminalTransactionId: String?,
    val updatedAtMillis: Long,
) {
    /**
     * Throws IllegalArgumentException from the first failing require and returns normally only
     * when every rule below holds.
     */
    fun validate() {
        require(schemaVersion == SchemaVersion)
        require(templateId == "scheduled_payment_v1")
        require(isIdentifier(jobId))
        require(isIdentifier(walletRootId))
        // Transaction ids must be exactly 64 lowercase hex characters, so an uppercase id fails
        // here.
        require(contractOutpoint.transactionId.isHash())
        // The output index must fit an unsigned 32-bit value: 0 through 4294967295.
        require(contractOutpoint.index >= 0L && contractOutpoint.index <= UInt32Max)
        require(covenantId.isHash())
        // A zero-value contract is rejected, and the value is capped at MaximumTestSompi.
        require(contractValue in 1L..MaximumTestSompi)
        require(executeAfter >= 0L)
        require(executorPublicKeyHex.isHash())
        // Unlike contractValue, a bounty of zero is accepted.
        require(executorBounty in 0L..MaximumExecutorBountySompi)
        // A revision of 0 or less is rejected, so a valid record has revision 1 or more.
        require(revision > 0L)
        require(attemptCount >= 0L && attemptCount <= UInt32Max)
        require(nextCheckAtMillis >= 0L)
        require(lastObservedChainTime == null || lastObservedChainTime >= 0L)
        require(updatedAtMillis >= 0L)
        // A lease's contents are checked only when one is present; whether one must be present
        // depends on the status checks below.
        lease?.also {
            require(isIdentifier(it.leaseId))
            require(it.expiresAtMillis >= 0L)
        }
        expectedExecuteTransactionId?.also { require(it.isHash()) }
        confirmedBlockHash?.also { require(it.isHash()) }
        terminalTransactionId?.also { require(it.isHash()) }
        // Each network admits one profile: devnet needs local-devnet, testnet-10 and testnet-11
        // need testnet, and any other network fails.
        require(
            when (network) {
                "devnet" ->
                    artifactProfile == "local-devnet"
                in setOf("testnet-10", "testnet-11") ->
                    artifactProfile == "testnet"
                else -> false
            },
        )
        require(variant in setOf("irreversible", "cancellable"))

        when (status) {
            ScheduledPaymentSchedulerStatus.Armed,
            ScheduledPaymentSchedulerStatus.Ready,
            -> {
                // Armed and Ready carry no lease and no confirmation, and
                // expectedExecuteTransactionId may be either null or set.
                requireNoLeaseOrTerminal()
            }
            ScheduledPaymentSchedulerStatus.Claimed -> {
                requireLeaseWithoutTerminal()
            }
            ScheduledPaymentSchedulerStatus.Prepared -> {
                requireLeaseWithoutTerminal()
                requireExpectedTransaction()
            }
            ScheduledPaymentSchedulerStatus.SubmissionUnknown,
            ScheduledPaymentSchedulerStatus.Submitted,
            -> {
                // These statuses have given up the lease yet must still name the transaction they
                // expect to confirm.
                requireNoLeaseOrTerminal()
                requireExpectedTransaction()
            }
            ScheduledPaymentSchedulerStatus.Confirmed -> {
                require(lease == null)
                requireExpectedTransaction()
                require(confirmedBlockHash != null)
                // For example, with expected id E, a terminal id of E passes, while null or any
                // other id fails.
                require(
                    terminalTransactionId ==
                        expectedExecuteTransactionId,
                )
            }
            // An outside spend need not match or even have an expected transaction, but it must
            // record its block and transaction.
            ScheduledPaymentSchedulerStatus.ExecutedExternally,
            ScheduledPaymentSchedulerStatus.SpentExternally,
            -> {
                require(lease == null)
                require(confirmedBlockHash != null)
                require(terminalTransactionId != null)
            }
            ScheduledPaymentSchedulerStatus.Cancelled -> {
                require(lease == null)
                // Cancellation is allowed only for the cancellable variant.
                require(variant == "cancellable")
                require(confirmedBlockHash != null)
                require(terminalTransactionId != null)
            }
        }
    }

    /**
     * Returns false instead of throwing, and does not check that either record passes validate().
     */
    fun validatesTransition(next: ScheduledPaymentSchedulerState, eventType: ScheduledPaymentSchedulerEventType): Boolean {
        // Register never counts as a transition, so it returns false before any other comparison.
        if (eventType == ScheduledPaymentSchedulerEventType.Register) return false
        if (!hasSameImmutableContract(next)) return false
        // The Long.MAX_VALUE guard stops revision + 1 from wrapping negative. From revision 5 the
        // next record must be 6, and an equal updatedAtMillis is accepted.
        if (revision == Long.MAX_VALUE || next.revision != revision + 1L || next.updatedAtMillis < updatedAtMillis) return false
        return when (eventType) {
            ScheduledPaymentSchedulerEventType.Register -> false
            // Allows Armed and Ready to swap in either direction or stay the same.
            ScheduledPaymentSchedulerEventType.ObserveUnspent ->
                status in setOf(ScheduledPaymentSchedulerStatus.Armed, ScheduledPaymentSchedulerStatus.Ready) &&
                    next.status in setOf(ScheduledPaymentSchedulerStatus.Armed, ScheduledPaymentSchedulerStatus.Ready)
            ScheduledPaymentSchedulerEventType.Claim ->
                status == ScheduledPaymentSchedulerStatus.Ready &&
                    next.status == ScheduledPaymentSchedulerStatus.Claimed
            ScheduledPaymentSchedulerEventType.Prepare ->
                status == ScheduledPaymentSchedulerStatus.Claimed &&
                    next.status == ScheduledPaymentSchedulerStatus.Prepared
            ScheduledPaymentSchedulerEventType.SubmissionUnknown ->
                status == ScheduledPaymentSchedulerStatus.Prepared &&
                    next.status == ScheduledPaymentSchedulerStatus.SubmissionUnknown
            // Submitted to Submitted is allowed, so repeated acceptance reports still pass.
            ScheduledPaymentSchedulerEventType.Accepted ->
                status in setOf(
                    ScheduledPaymentSchedulerStatus.Prepared,
                    ScheduledPaymentSchedulerStatus.SubmissionUnknown,
                    ScheduledPaymentSchedulerStatus.Submitted,
                ) &&
                    next.status == ScheduledPaymentSchedulerStatus.Submitted
            ScheduledPaymentSchedulerEventType.Confirmed ->
                status in setOf(
                    ScheduledPaymentSchedulerStatus.Prepared,
                    ScheduledPaymentSchedulerStatus.SubmissionUnknown,
                    ScheduledPaymentSchedulerStatus.Submitted,
                ) &&
                    next.status == ScheduledPaymentSchedulerStatus.Confirmed
            // Unlike the other events, this one may move a terminal status back to Armed or Ready.
            ScheduledPaymentSchedulerEventType.ReconcileNotFoundUnspent ->
                status in setOf(
                    ScheduledPaymentSchedulerStatus.SubmissionUnknown,
                    ScheduledPaymentSchedulerStatus.Submitted,
                ) + ScheduledPaymentSchedulerStatus.terminalStatuses &&
                    next.status in setOf(ScheduledPaymentSchedulerStatus.Armed, ScheduledPaymentSchedulerStatus.Ready)
            // Any non-terminal status may jump directly to any terminal status.
            ScheduledPaymentSchedulerEventType.Spent ->
                !status.isTerminal && next.status in ScheduledPaymentSchedulerStatus.terminalStatuses
            // Status must stay the same, but the revision still has to go up by one.
            ScheduledPaymentSchedulerEventType.Offline ->
                !status.isTerminal && next.status == status
            // Only statuses that hold a lease can lose it, and they fall back to Armed or Ready.
            ScheduledPaymentSchedulerEventType.LeaseExpired ->
                status in setOf(ScheduledPaymentSchedulerStatus.Claimed, ScheduledPaymentSchedulerStatus.Prepared) &&
                    next.status in setOf(ScheduledPaymentSchedulerStatus.Armed, ScheduledPaymentSchedulerStatus.Ready)
        }
    }

    /**
     * Status, revision, attemptCount, timestamps, lease and the transaction and block fields are
     * left out, because transitions may change them.
     */
    private fun hasSameImmutableContract(other: ScheduledPaymentSchedulerState) =
        schemaVersion == other.schemaVersion &&
            templateId == other.templateId &&
            jobId == other.jobId &&
            walletRootId == other.walletRootId &&
            network == other.network &&
            variant == other.variant &&
            artifactProfile == other.artifactProfile &&
            contractOutpoint == other.contractOutpoint &&
            covenantId == other.covenantId &&
            contractValue == other.contractValue &&
            executeAfter == other.executeAfter &&
            executorPublicKeyHex == other.executorPublicKeyHex &&
            executorBounty == other.executorBounty

    /**
     * Used for Armed, Ready, SubmissionUnknown and Submitted.
     */
    private fun requireNoLeaseOrTerminal() {
        require(lease == null)
        require(confirmedBlockHash == null)
        require(terminalTransactionId == null)
    }

    /**
     * Used for Claimed and Prepared, which must hold a lease but must not have reached a terminal
     * record.
     */
    private fun requireLeaseWithoutTerminal() {
        require(lease != null)
        require(confirmedBlockHash == null)
        require(terminalTransactionId == null)
    }

    private fun requireExpectedTransaction() {
        require(expectedExecuteTransactionId != null)
    }

    companion object {
        const val SchemaVersion = 1
        const val MaximumIdentifierBytes = 128
        const val MaximumJsonBytes = 32_768
        const val UInt32Max = 4_294_967_295L
        const val MaximumExecutorBountySompi = 5_000_000L
        const val MaximumTestSompi = 1_000_000_000L

        /**
         * Counts characters rather than bytes, but only ASCII is accepted, so 128 characters is
         * also 128 bytes. An empty string fails.
         */
        fun isIdentifier(value: String) = value.isNotEmpty() && value.length <= MaximumIdentifierBytes &&
            value.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it in "-_.:" }

        /**
         * The 64-character lowercase-hex check is shared by ids, hashes and executorPublicKeyHex.
         */
        private fun String.isHash() = length == 64 && all { it in '0'..'9' || it in 'a'..'f' }
    }
}
