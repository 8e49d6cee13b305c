/*
 * Provides owner-matching helpers and a mapping from backup phase to first-run screen. Journals,
 * completion markers and owners match only when the binding hash and the revision are both equal.
 * A changed revision under the same hash therefore counts as a different owner. The mapping uses
 * the view state's phase, and whether an identity is bound, to pick the first-run step.
 */
@file:JvmName("GrowthIdentityBackupCoordinatorKt")

package com.alnemex.android.growth

import kotlin.math.abs

internal fun GrowthIdentityBackupJournal.matches(owner: GrowthIdentityBackupOwner): Boolean =
    ownerBindingHash == owner.walletBindingHash && ownerRevision == owner.walletRevision

internal fun GrowthIdentityBackupCompletionMarker.matches(owner: GrowthIdentityBackupOwner): Boolean =
    ownerBindingHash == owner.walletBindingHash && ownerRevision == owner.walletRevision

/**
 * Unavailable counts as having an identity; only Absent returns false.
 */
internal val GrowthIdentityBackupAuthority.hasIdentity: Boolean
    get() = this != GrowthIdentityBackupAuthority.Absent

internal fun GrowthIdentityBackupOwner.hasSameCanonicalAuthorityAs(other: GrowthIdentityBackupOwner): Boolean =
    walletBindingHash == other.walletBindingHash && walletRevision == other.walletRevision

/**
 * Example: created at 1000 and journal at 1300 give a difference of 300, so a tolerance of 500
 * returns true. Because of abs, either time may be the later one.
 */
internal fun GrowthIdentityBackupOwner.wasCreatedNear(
    journalCreatedAtMillis: Long,
    toleranceMillis: Long,
): Boolean = abs(createdAtMillis - journalCreatedAtMillis) <= toleranceMillis

/** True for a 64-character lowercase hexadecimal hash. */
internal fun String.isCanonicalGrowthBindingHash(): Boolean =
    length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

fun GrowthIdentityBackupViewState.firstRunStep(): GrowthFirstRunStep =
    when (phase) {
        GrowthIdentityBackupPhase.Idle -> GrowthFirstRunStep.Welcome
        GrowthIdentityBackupPhase.CreatingIdentity,
        GrowthIdentityBackupPhase.IdentityFailed -> if (hasBoundIdentity) {
            GrowthFirstRunStep.BackupOrRestore
        } else {
            GrowthFirstRunStep.IdentitySetup
        }
        GrowthIdentityBackupPhase.BackupPending,
        GrowthIdentityBackupPhase.WritingBackup,
        GrowthIdentityBackupPhase.Finishing,
        GrowthIdentityBackupPhase.BackupUnavailable,
        GrowthIdentityBackupPhase.BackupFailed -> GrowthFirstRunStep.BackupOrRestore
        GrowthIdentityBackupPhase.Complete -> GrowthFirstRunStep.IdentityReady
    }
