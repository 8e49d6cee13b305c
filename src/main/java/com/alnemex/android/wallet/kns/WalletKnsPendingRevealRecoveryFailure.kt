/*
 * Lists how recovering a pending reveal can fail. Each case has a fixed wire string, which
 * WalletKnsPendingRevealRecoveryException uses as its message.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsPendingRevealRecoveryFailure(
    val wireValue: String,
) {
    NotFound("pending_reveal_not_found"),
    CommitNotAccepted("pending_reveal_commit_not_accepted"),
    Resuming("pending_reveal_resuming"),
    Capacity("pending_reveal_capacity"),
    CorruptRecord("pending_reveal_corrupt_record"),
    DuplicateConflict("pending_reveal_duplicate_conflict"),
    RevealNotAccepted("pending_reveal_reveal_not_accepted"),
}
