/*
 * Applies signed rotation proofs to one contact's identity state and moves that state through its
 * grace window, returning new state values and doing no I/O. apply checks the envelope, treats a
 * repeat of the last rotation id as a duplicate, and otherwise needs the next sequence number and
 * the current identity as the old one. Success puts the contact in Grace, with the old identity
 * kept as previous. From Grace, completeGrace finishes once the window has passed, while
 * rollbackDuringGrace and revokeDuringGrace restore the previous identity before it ends and add
 * the replaced one to the revoked list.
 */
package com.alnemex.android.wallet.identity

/**
 * Pure state transition engine. Storage, persistence and remote retry can wrap
 * this; it performs no I/O itself.
 */
object WalletIdentityRotationStateMachine {
    fun apply(
        envelope: WalletIdentityRotationEnvelope,
        state: WalletIdentityContactState,
        nowMillis: Long,
        dependencies: WalletIdentityRotationVerificationDependencies
    ): WalletIdentityRotationApplyResult {
        // The envelope is checked against nowMillis and the verifier before any state is compared.
        envelope.validate(nowMillis, dependencies)
        // A state that fails its own validation, or that belongs to another network, is a conflict
        // rather than a stale rotation.
        if (state.validatedOrNull() == null || state.network != envelope.proof.network) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
        }
        // A replay of the last applied rotation is a Duplicate only if its sequence equals the
        // stored one and its new address is the current identity or a revoked one. State comes
        // back unchanged, so retries have no effect.
        if (envelope.proof.rotationId == state.lastRotationId) {
            if (
                envelope.proof.newIdentityAddress != state.currentIdentityAddress &&
                envelope.proof.newIdentityAddress !in state.revokedIdentityAddresses ||
                envelope.proof.sequence != state.sequence
            ) {
                throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
            }
            return WalletIdentityRotationApplyResult.Duplicate(state)
        }
        // Example: with a stored sequence of 4, a proof with 4 or lower is stale, and only 5 can
        // go on.
        if (envelope.proof.sequence <= state.sequence) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.StaleRotation)
        }
        // addExact turns an overflow at Long.MAX_VALUE into a conflict instead of wrapping to a
        // negative sequence.
        val expected = try {
            Math.addExact(state.sequence, 1L)
        } catch (_: ArithmeticException) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
        }
        // The sequence must be exactly one higher, no rotation may start while another is in
        // grace, and the proof's old address and key must match the stored current ones.
        if (
            envelope.proof.sequence != expected ||
            state.status == WalletIdentityContactStatus.Grace ||
            envelope.proof.oldIdentityAddress != state.currentIdentityAddress ||
            envelope.proof.oldIdentityPublicKeyHex != state.currentIdentityPublicKeyHex
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
        }
        // A revoked identity cannot become current again through a new rotation.
        if (envelope.proof.newIdentityAddress in state.revokedIdentityAddresses) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.RevokedIdentity)
        }
        // The old current identity moves to previous so it can be restored during grace.
        // activeRotationId names the rotation that rollback and revoke may target.
        val next = WalletIdentityContactState(
            stableContactId = state.stableContactId,
            network = state.network,
            sequence = envelope.proof.sequence,
            currentIdentityAddress = envelope.proof.newIdentityAddress,
            currentIdentityPublicKeyHex = envelope.proof.newIdentityPublicKeyHex,
            previousIdentityAddress = state.currentIdentityAddress,
            previousIdentityPublicKeyHex = state.currentIdentityPublicKeyHex,
            activeRotationId = envelope.proof.rotationId,
            lastRotationId = envelope.proof.rotationId,
            graceUntilMillis = envelope.proof.graceUntilMillis,
            status = WalletIdentityContactStatus.Grace,
            revokedIdentityAddresses = state.revokedIdentityAddresses
        )
        // The built state is validated again, so an invalid result is never returned.
        next.validatedOrNull() ?: throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
        return WalletIdentityRotationApplyResult.Applied(next)
    }

    fun completeGrace(
        state: WalletIdentityContactState,
        nowMillis: Long
    ): WalletIdentityContactState {
        // Completion needs a valid Grace state whose deadline has been reached. A nowMillis equal
        // to graceUntilMillis counts as reached.
        if (
            state.validatedOrNull() == null ||
            state.status != WalletIdentityContactStatus.Grace ||
            state.graceUntilMillis == null ||
            nowMillis < state.graceUntilMillis
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.GraceUnavailable)
        }
        // The current identity, sequence, lastRotationId and revoked list stay as they are; only
        // the grace fields are cleared.
        return state.terminalState(WalletIdentityContactStatus.Current)
    }

    /** Rolls back a current identity still inside the configured grace window. */
    fun rollbackDuringGrace(
        state: WalletIdentityContactState,
        rotationId: String,
        nowMillis: Long
    ): WalletIdentityContactState =
        state.restorePrevious(rotationId, nowMillis, WalletIdentityContactStatus.RolledBack)

    /** Revokes a rotation during its grace window and restores the previous identity. */
    fun revokeDuringGrace(
        state: WalletIdentityContactState,
        rotationId: String,
        nowMillis: Long
    ): WalletIdentityContactState =
        state.restorePrevious(rotationId, nowMillis, WalletIdentityContactStatus.Revoked)

    /**
     * Shared by rollback and revoke, which differ only in the final status.
     */
    private fun WalletIdentityContactState.restorePrevious(
        rotationId: String,
        nowMillis: Long,
        terminalStatus: WalletIdentityContactStatus
    ): WalletIdentityContactState {
        // The window includes its end. At nowMillis == graceUntilMillis both restore and
        // completeGrace are allowed, so whichever call runs first wins.
        if (
            validatedOrNull() == null ||
            status != WalletIdentityContactStatus.Grace ||
            activeRotationId != rotationId ||
            graceUntilMillis == null ||
            nowMillis > graceUntilMillis ||
            previousIdentityAddress == null ||
            previousIdentityPublicKeyHex == null
        ) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.GraceUnavailable)
        }
        // Sequence and lastRotationId are kept. Replaying the same proof through apply then gives
        // Duplicate, because its new address is now revoked, and the next rotation still needs
        // sequence + 1.
        val restored = WalletIdentityContactState(
            stableContactId = stableContactId,
            network = network,
            sequence = sequence,
            currentIdentityAddress = previousIdentityAddress,
            currentIdentityPublicKeyHex = previousIdentityPublicKeyHex,
            previousIdentityAddress = null,
            previousIdentityPublicKeyHex = null,
            activeRotationId = null,
            lastRotationId = lastRotationId,
            graceUntilMillis = null,
            status = terminalStatus,
            revokedIdentityAddresses =
                (revokedIdentityAddresses + currentIdentityAddress).distinct().sorted()
        )
        restored.validatedOrNull() ?: throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
        return restored
    }

    private fun WalletIdentityContactState.terminalState(
        status: WalletIdentityContactStatus
    ): WalletIdentityContactState = copy(
        previousIdentityAddress = null,
        previousIdentityPublicKeyHex = null,
        activeRotationId = null,
        graceUntilMillis = null,
        status = status
    )
}
