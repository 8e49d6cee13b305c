/*
 * Deletes every backup that the target access lists, then lists again to verify, and folds the
 * outcome into one AlneMexBackupDeleteAllResult. The steps run in order: list, delete each entry,
 * list again. If the first listing fails, the call returns at once with nothing deleted; if the
 * second listing fails, it returns without a remaining count. Entries are matched between the two
 * listings by their URI string.
 */
package com.alnemex.android.backup

import java.util.concurrent.CancellationException

internal class AlneMexBackupDeletionCoordinator(
    private val targetAccess: AlneMexBackupDeletionTargetAccess,
) {
    fun deleteAllAndVerify(): AlneMexBackupDeleteAllResult {
        val discovered = try {
            targetAccess.listBackups()
        } catch (error: CancellationException) {
            // Cancellation is rethrown at every step instead of being recorded as a failure, so a
            // cancelled caller gets no partial result.
            throw error
        } catch (error: Throwable) {
            // A discovery failure stops the run before any delete call, so both counts are zero
            // and remainingCount is null.
            return AlneMexBackupDeleteAllResult(
                target = targetAccess.target,
                discoveredCount = 0,
                deletedCount = 0,
                remainingCount = null,
                discoveryCompleted = false,
                verificationCompleted = false,
                failures = listOf(
                    AlneMexBackupDeletionFailure(
                        uri = null,
                        displayName = null,
                        reason = AlneMexBackupDeletionFailureReason.DiscoveryFailed,
                    ),
                ),
            )
        }

        val failures = mutableListOf<AlneMexBackupDeletionFailure>()
        val deleted = linkedSetOf<String>()
        discovered.forEach { entry ->
            try {
                // A false return is recorded as DeleteRejected and a thrown error as DeleteFailed,
                // and in either case the loop goes on to the next entry.
                if (targetAccess.delete(entry)) {
                    deleted += entry.uri.toString()
                } else {
                    failures += AlneMexBackupDeletionFailure(
                        entry.uri,
                        entry.displayName,
                        AlneMexBackupDeletionFailureReason.DeleteRejected,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                failures += AlneMexBackupDeletionFailure(
                    entry.uri,
                    entry.displayName,
                    AlneMexBackupDeletionFailureReason.DeleteFailed,
                )
            }
        }

        val remaining = try {
            targetAccess.listBackups()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // With no second listing to check against, deletedCount is the number of delete calls
            // that returned true, and the delete-loop failures are kept.
            return AlneMexBackupDeleteAllResult(
                target = targetAccess.target,
                discoveredCount = discovered.size,
                deletedCount = deleted.size,
                remainingCount = null,
                discoveryCompleted = true,
                verificationCompleted = false,
                failures = failures + AlneMexBackupDeletionFailure(
                    uri = null,
                    displayName = null,
                    reason = AlneMexBackupDeletionFailureReason.VerificationFailed,
                ),
            )
        }

        val remainingIds = remaining.map { it.uri.toString() }.toSet()
        // A discovered entry counts as deleted only if it is missing from the second listing,
        // whatever its delete call returned.
        val discoveredDeleted = discovered.count { entry ->
            entry.uri.toString() !in remainingIds
        }
        // Entries that already have a delete failure are not reported again as still present.
        val rejectedIds = failures.mapNotNull { it.uri?.toString() }.toSet()
        // Anything still listed without an earlier delete failure becomes StillPresent, including
        // entries the first listing did not have. For example, say a, b and c are discovered;
        // deleting a returns true, deleting b returns false and deleting c throws; the second
        // listing shows b and d. Then deletedCount is 2 (a, c), remainingCount is 2, and the
        // failures are b DeleteRejected, c DeleteFailed and d StillPresent.
        val unexpectedRemaining = remaining
            .filterNot { it.uri.toString() in rejectedIds }
            .map {
                AlneMexBackupDeletionFailure(
                    it.uri,
                    it.displayName,
                    AlneMexBackupDeletionFailureReason.StillPresent,
                )
            }

        return AlneMexBackupDeleteAllResult(
            target = targetAccess.target,
            discoveredCount = discovered.size,
            deletedCount = discoveredDeleted,
            remainingCount = remaining.size,
            discoveryCompleted = true,
            verificationCompleted = true,
            failures = failures + unexpectedRemaining,
        )
    }
}
