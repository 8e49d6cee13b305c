/*
 * Two predicates over a stored scheduler job row: one detects lease or in-flight work, the other
 * checks that two rows agree on every contract field.
 */
@file:JvmName("ScheduledPaymentSchedulerDatabaseKt")

package com.alnemex.android.wallet.scheduled

/**
 * True as soon as either lease field is non-null or the status string equals the persisted value
 * of Claimed or Prepared.
 */
internal fun ScheduledPaymentSchedulerJobEntity.hasActiveProgrammableBackupWork(): Boolean =
    leaseId != null ||
        leaseExpiresAtMillis != null ||
        status == ScheduledPaymentSchedulerStatus.Claimed.persistedValue ||
        status == ScheduledPaymentSchedulerStatus.Prepared.persistedValue

/**
 * Status and lease fields are not compared, so two rows that differ only in lease state still
 * match, while a row that differs only in executeAfter does not.
 */
internal fun ScheduledPaymentSchedulerJobEntity.hasSameImmutableContract(
    other: ScheduledPaymentSchedulerJobEntity
): Boolean =
    schemaVersion == other.schemaVersion &&
        templateId == other.templateId &&
        jobId == other.jobId &&
        walletRootId == other.walletRootId &&
        network == other.network &&
        variant == other.variant &&
        artifactProfile == other.artifactProfile &&
        contractTransactionId == other.contractTransactionId &&
        contractOutputIndex == other.contractOutputIndex &&
        covenantId == other.covenantId &&
        contractValue == other.contractValue &&
        executeAfter == other.executeAfter &&
        executorPublicKeyHex == other.executorPublicKeyHex &&
        executorBounty == other.executorBounty
