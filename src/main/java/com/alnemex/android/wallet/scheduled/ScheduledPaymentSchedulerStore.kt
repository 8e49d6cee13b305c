/*
 * Maps scheduler state to the flat ScheduledPaymentSchedulerJobEntity row shape and back. toEntity
 * splits the outpoint into transaction id and output index columns, the lease into two nullable
 * columns, and the status into its persisted string. toState reverses each split, rebuilding the
 * status with fromPersisted and running validate on the result.
 */
package com.alnemex.android.wallet.scheduled

/**
 * No checks run here; the row mirrors the state field for field, and a null lease sets both lease
 * columns to null.
 */
internal fun ScheduledPaymentSchedulerState.toEntity(): ScheduledPaymentSchedulerJobEntity {
    return ScheduledPaymentSchedulerJobEntity(
        schemaVersion = schemaVersion,
        templateId = templateId,
        jobId = jobId,
        walletRootId = walletRootId,
        network = network,
        variant = variant,
        artifactProfile = artifactProfile,
        contractTransactionId = contractOutpoint.transactionId,
        contractOutputIndex = contractOutpoint.index,
        covenantId = covenantId,
        contractValue = contractValue,
        executeAfter = executeAfter,
        executorPublicKeyHex = executorPublicKeyHex,
        executorBounty = executorBounty,
        status = status.persistedValue,
        revision = revision,
        attemptCount = attemptCount,
        nextCheckAtMillis = nextCheckAtMillis,
        lastObservedChainTime = lastObservedChainTime,
        leaseId = lease?.leaseId,
        leaseExpiresAtMillis = lease?.expiresAtMillis,
        expectedExecuteTransactionId = expectedExecuteTransactionId,
        confirmedBlockHash = confirmedBlockHash,
        terminalTransactionId = terminalTransactionId,
        updatedAtMillis = updatedAtMillis,
    )
}

internal fun ScheduledPaymentSchedulerJobEntity.toState(): ScheduledPaymentSchedulerState {
    // Both lease columns must be null together or set together; a leaseId with no expiry, or an
    // expiry with no leaseId, fails here.
    require((leaseId == null) == (leaseExpiresAtMillis == null))
    // After the pairing check, requireNotNull on the expiry cannot fail, and a row whose status
    // string is unknown is passed to invalidRecord() by fromPersisted.
    return ScheduledPaymentSchedulerState(
        schemaVersion = schemaVersion,
        templateId = templateId,
        jobId = jobId,
        walletRootId = walletRootId,
        network = network,
        variant = variant,
        artifactProfile = artifactProfile,
        contractOutpoint = ScheduledPaymentSchedulerOutpoint(
            transactionId = contractTransactionId,
            index = contractOutputIndex,
        ),
        covenantId = covenantId,
        contractValue = contractValue,
        executeAfter = executeAfter,
        executorPublicKeyHex = executorPublicKeyHex,
        executorBounty = executorBounty,
        status = ScheduledPaymentSchedulerStatus.fromPersisted(status),
        revision = revision,
        attemptCount = attemptCount,
        nextCheckAtMillis = nextCheckAtMillis,
        lastObservedChainTime = lastObservedChainTime,
        lease = leaseId?.let { id ->
            ScheduledPaymentSchedulerLease(
                leaseId = id,
                expiresAtMillis = requireNotNull(leaseExpiresAtMillis),
            )
        },
        expectedExecuteTransactionId = expectedExecuteTransactionId,
        confirmedBlockHash = confirmedBlockHash,
        terminalTransactionId = terminalTransactionId,
        updatedAtMillis = updatedAtMillis,
    ).also(ScheduledPaymentSchedulerState::validate)
}
