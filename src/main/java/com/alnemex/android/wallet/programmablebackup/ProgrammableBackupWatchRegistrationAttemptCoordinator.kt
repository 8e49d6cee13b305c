/*
 * Drains due watchtower registration entries from a durable queue, one claim at a time, up to a
 * per-call limit, and returns counts of how each claim ended. For each claim the coordinator first
 * checks the stored entry against its own decoded seed. It then fetches a service challenge,
 * builds and signs the authentication message, verifies that signature locally, submits the
 * registration and validates the acknowledgement. Every attempt ends in exactly one queue mutation
 * (complete, retry or block) or in a stale-claim result. Cancellation always propagates. Queue and
 * clock faults outside an attempt abort the whole drain with a coordinator exception.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Sequential orchestrator for durable programmable-backup watchtower
 * registration. It claims one due queue entry at a time, fetches a fresh
 * service challenge for that attempt, asks the backup signer for a raw
 * Schnorr signature over the authentication message, verifies it, and
 * completes the entry only with a validated acknowledgement. Failures retry
 * or block the claimed entry.
 */
class ProgrammableBackupWatchRegistrationAttemptCoordinator(
    private val queue: ProgrammableBackupWatchRegistrationAttemptQueuePort,
    private val service: ProgrammableBackupWatchRegistrationChallengeServicePort,
    private val signer: ProgrammableBackupWatchRegistrationOwnerSignerPort,
    private val verifier: ProgrammableBackupWatchRegistrationRawSchnorrVerifierPort,
    private val clock: ProgrammableBackupWatchRegistrationClock,
) {
    /**
     * Held for the whole of a drain. tryLock makes a second overlapping call fail at once instead
     * of waiting.
     */
    private val drainMutex = Mutex()

    /**
     * Rejects limits outside 1..8 before locking. The finally block releases the mutex on every
     * exit, including thrown failures and cancellation.
     */
    suspend fun drain(maximumClaims: Int = Limits.MaximumClaimsPerDrain): ProgrammableBackupWatchRegistrationDrainResult {
        if (maximumClaims !in 1..Limits.MaximumClaimsPerDrain) {
            fail(ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure.INVALID_LIMIT)
        }
        if (!drainMutex.tryLock()) {
            fail(ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure.CONCURRENT_DRAIN)
        }
        try {
            var claimed = 0
            var registered = 0
            var retried = 0
            var blocked = 0
            var staleClaims = 0
            while (claimed < maximumClaims) {
                // A fresh clock reading is required for every claim. An unusable clock aborts the
                // drain with CLOCK_REJECTED rather than blocking entries. A null claim means
                // nothing is due, and the loop ends early.
                val claim = claimDue(requiredClockMillis()) ?: break
                claimed += 1
                when (attempt(claim)) {
                    AttemptOutcome.REGISTERED -> registered += 1
                    AttemptOutcome.RETRIED -> retried += 1
                    AttemptOutcome.BLOCKED -> blocked += 1
                    AttemptOutcome.STALE_CLAIM -> staleClaims += 1
                }
            }
            return ProgrammableBackupWatchRegistrationDrainResult(
                claimedCount = claimed, registeredCount = registered, retriedCount = retried,
                blockedCount = blocked, staleClaimCount = staleClaims,
            )
        } finally {
            drainMutex.unlock()
        }
    }

    /**
     * Turns one claim into exactly one outcome. Each step that can fail maps straight to retry or
     * block, so later steps run only on fully validated inputs.
     */
    private suspend fun attempt(claim: ProgrammableBackupWatchQueueClaim): AttemptOutcome {
        val seed = validatedClaimSeed(claim) ?: return finalizeBlock(claim, safeClockMillis())
        val serviceId = claim.entry.identity.serviceId
        val challenge = try {
            service.freshChallenge(serviceId)
        } catch (caught: CancellationException) {
            cancel()
        } catch (caught: ProgrammableBackupWatchRegistrationServiceException) {
            return finalizeServiceFailure(claim, caught.failure, safeClockMillis())
        } catch (caught: Exception) {
            return finalizeBlock(claim, safeClockMillis())
        }

        // The authentication message embeds the current time, so an unusable clock blocks the
        // entry. In that case mutationTimestamp falls back to updatedAtMillis + 1.
        val now = safeClockMillis() ?: return finalizeBlock(claim, null)
        val authMessage = try {
            ProgrammableBackupWatchtowerRegistrationContract.authenticationMessage(
                challenge = challenge, expectedServiceId = serviceId,
                planSha256 = seed.planSha256, nowMillis = now,
            )
        } catch (caught: Exception) {
            return finalizeBlock(claim, now)
        }
        val signature = try {
            signer.signRawUtf8(seed.ownerPublicKeyHex, authMessage)
        } catch (caught: CancellationException) {
            cancel()
        } catch (caught: ProgrammableBackupWatchRegistrationSignerException) {
            return finalizeSignerFailure(claim, caught.failure, safeClockMillis())
        } catch (caught: Exception) {
            return finalizeBlock(claim, safeClockMillis())
        }
        // The signer must echo the seed's owner key. The signature must be exactly 64 bytes as 128
        // lowercase hex characters, so uppercase or a wrong length blocks the entry.
        if (!constantTimeEqual(signature.ownerPublicKeyHex, seed.ownerPublicKeyHex) ||
            !isLowerHex(signature.signatureHex, Limits.SignatureBytes)
        ) {
            return finalizeBlock(claim, safeClockMillis())
        }
        val verified = try {
            verifier.verifyRawUtf8(
                seed.ownerPublicKeyHex,
                authMessage,
                signature.signatureHex,
            )
        } catch (caught: Exception) {
            // A verifier that throws is treated the same as a signature that does not verify.
            false
        }
        if (!verified) return finalizeBlock(claim, safeClockMillis())

        // A second clock reading is taken for the request, so submittedAt may differ from the time
        // in the signed message.
        val submittedAt = safeClockMillis() ?: return finalizeBlock(claim, null)
        val requestJson = try {
            ProgrammableBackupWatchtowerRegistrationContract.registrationRequestJson(
                seed, challenge, signature.signatureHex, submittedAt,
            )
        } catch (caught: Exception) {
            return finalizeBlock(claim, submittedAt)
        }
        val responseJson = try {
            service.register(serviceId, requestJson)
        } catch (caught: CancellationException) {
            cancel()
        } catch (caught: ProgrammableBackupWatchRegistrationServiceException) {
            return finalizeServiceFailure(claim, caught.failure, safeClockMillis())
        } catch (caught: Exception) {
            return finalizeBlock(claim, safeClockMillis())
        }
        // Empty responses and responses over 4096 bytes are rejected before any parsing is
        // attempted.
        if (responseJson.isEmpty() ||
            responseJson.size > Limits.MaximumAcknowledgementBytes
        ) {
            return finalizeBlock(claim, safeClockMillis())
        }
        val acknowledgement = try {
            ProgrammableBackupWatchtowerRegistrationContract.validateAcknowledgement(responseJson, seed)
        } catch (caught: Exception) {
            return finalizeBlock(claim, safeClockMillis())
        }
        // The queue stores this re-encoded acknowledgement rather than the raw service bytes.
        val canonicalAcknowledgement = canonicalAcknowledgement(acknowledgement)
        return finalizeComplete(claim, canonicalAcknowledgement, safeClockMillis())
    }

    /**
     * Returns null, which makes the caller block the entry, when the claim is not a well-formed
     * live claim. It also returns null when the stored identity and seed fields disagree with the
     * seed decoded from the entry's canonical seed JSON. Any exception during validation or
     * decoding also yields null.
     */
    private fun validatedClaimSeed(
        claim: ProgrammableBackupWatchQueueClaim,
    ): ProgrammableBackupWatchtowerRegistrationSeed? = try {
        val entry = claim.entry
        if (
            entry.state != ProgrammableBackupWatchQueueState.CLAIMED ||
            entry.acknowledgement != null ||
            entry.attemptCount !in 1..32L ||
            entry.nextAttemptAtMillis != 0L ||
            entry.createdAtMillis <= 0L ||
            entry.updatedAtMillis <= 0L ||
            entry.createdAtMillis > entry.updatedAtMillis ||
            entry.claimExpiresAtMillis == null ||
            entry.claimExpiresAtMillis <= entry.updatedAtMillis ||
            claim.token().size != 32
        ) {
            null
        } else {
            ProgrammableBackupWatchQueuePayloadCodec.validateIdentity(
                walletRootId = entry.identity.walletRootId,
                contractId = entry.identity.contractId,
                serviceId = entry.identity.serviceId,
            )
            val decoded = ProgrammableBackupWatchtowerRegistrationContract.decodeSeed(entry.canonicalSeedJson())
            val required = entry.seed
            if (
                entry.identity.planId != decoded.binding.planId ||
                entry.identity.planSequence != decoded.binding.sequence ||
                !constantTimeEqual(entry.identity.planSha256, decoded.planSha256) ||
                !constantTimeEqual(required.planSha256, decoded.planSha256) ||
                !constantTimeEqual(required.ownerPublicKeyHex, decoded.ownerPublicKeyHex) ||
                required.binding != decoded.binding ||
                !required.canonicalPlanJson().contentEquals(decoded.canonicalPlanJson()) ||
                required.warningRoutePreimageBase64Url != decoded.warningRoutePreimageBase64Url ||
                required.statusCapabilityPreimageBase64Url != decoded.statusCapabilityPreimageBase64Url
            ) null else decoded
        }
    } catch (caught: Exception) {
        null
    }

    /**
     * Only TEMPORARY_UNAVAILABLE, TRANSPORT and RESPONSE_LOST are retried. Every other service
     * failure blocks the entry.
     */
    private suspend fun finalizeServiceFailure(
        claim: ProgrammableBackupWatchQueueClaim,
        failure: ProgrammableBackupWatchRegistrationServiceFailure,
        nowMillis: Long?,
    ): AttemptOutcome = if (failure in RetryableServiceFailures) {
        finalizeRetry(claim, nowMillis)
    } else {
        finalizeBlock(claim, nowMillis)
    }

    private suspend fun finalizeSignerFailure(
        claim: ProgrammableBackupWatchQueueClaim,
        failure: ProgrammableBackupWatchRegistrationSignerFailure,
        nowMillis: Long?,
    ): AttemptOutcome = if (
        failure == ProgrammableBackupWatchRegistrationSignerFailure.TEMPORARY_UNAVAILABLE
    ) finalizeRetry(claim, nowMillis) else finalizeBlock(claim, nowMillis)

    /**
     * If no valid mutation time exists before claim expiry, STALE_CLAIM is returned and the queue
     * is never called.
     */
    private suspend fun finalizeComplete(
        claim: ProgrammableBackupWatchQueueClaim,
        acknowledgement: ByteArray,
        nowMillis: Long?,
    ): AttemptOutcome {
        val mutationAt = mutationTimestamp(claim, nowMillis) ?: return AttemptOutcome.STALE_CLAIM
        return mutateQueue {
            queue.complete(claim, acknowledgement, mutationAt)
            AttemptOutcome.REGISTERED
        }
    }

    private suspend fun finalizeRetry(
        claim: ProgrammableBackupWatchQueueClaim,
        nowMillis: Long?,
    ): AttemptOutcome {
        // Entries at 32 attempts, the top of the range validatedClaimSeed accepts, are blocked
        // instead of retried. A missing clock also blocks, because no retry time can be computed
        // from nothing.
        if (claim.entry.attemptCount >= 32L || nowMillis == null) {
            return finalizeBlock(claim, nowMillis)
        }
        val mutationAt = mutationTimestamp(claim, nowMillis) ?: return AttemptOutcome.STALE_CLAIM
        // For example, with mutationAt 1,000,000 and attemptCount 2, the next attempt is scheduled
        // at 1,060,000. If the sum would overflow, the entry is blocked instead.
        val nextAttempt = addExactOrNull(
            mutationAt,
            retryDelayMillis(claim.entry.attemptCount),
        ) ?: return finalizeBlock(claim, mutationAt)
        return mutateQueue {
            queue.retry(claim, nextAttempt, mutationAt)
            AttemptOutcome.RETRIED
        }
    }

    private suspend fun finalizeBlock(
        claim: ProgrammableBackupWatchQueueClaim,
        nowMillis: Long?,
    ): AttemptOutcome {
        val mutationAt = mutationTimestamp(claim, nowMillis) ?: return AttemptOutcome.STALE_CLAIM
        return mutateQueue {
            queue.block(claim, mutationAt)
            AttemptOutcome.BLOCKED
        }
    }

    /**
     * A queue STALE_CLAIM failure becomes an outcome, and the drain continues. Any other queue
     * exception aborts the drain with QUEUE_REJECTED.
     */
    private suspend fun mutateQueue(
        block: suspend () -> AttemptOutcome,
    ): AttemptOutcome = try {
        block()
    } catch (caught: CancellationException) {
        cancel()
    } catch (caught: ProgrammableBackupWatchQueueException) {
        if (caught.failure == ProgrammableBackupWatchQueueFailure.STALE_CLAIM) {
            AttemptOutcome.STALE_CLAIM
        } else {
            fail(ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure.QUEUE_REJECTED)
        }
    } catch (caught: Exception) {
        fail(ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure.QUEUE_REJECTED)
    }

    private suspend fun claimDue(nowMillis: Long): ProgrammableBackupWatchQueueClaim? = try {
        queue.claimDue(nowMillis, Limits.ClaimDurationMillis)
    } catch (caught: CancellationException) {
        cancel()
    } catch (caught: Exception) {
        fail(ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure.QUEUE_REJECTED)
    }

    private fun requiredClockMillis(): Long = safeClockMillis()
        ?: fail(ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure.CLOCK_REJECTED)

    private fun safeClockMillis(): Long? = try {
        clock.nowMillis().takeIf { it > 0L }
    } catch (caught: Exception) {
        null
    }

    /**
     * Picks a time at least updatedAtMillis + 1 and strictly before claim expiry. For example,
     * with updatedAt 1,000, expiry 301,000 and a null clock, the result is 1,001. With a clock
     * reading of 400,000, the candidate reaches expiry, so the result is null and the claim is
     * treated as stale.
     */
    private fun mutationTimestamp(
        claim: ProgrammableBackupWatchQueueClaim,
        nowMillis: Long?,
    ): Long? {
        val minimum = addExactOrNull(claim.entry.updatedAtMillis, 1L) ?: return null
        val candidate = maxOf(minimum, nowMillis ?: 0L)
        val expiresAt = claim.entry.claimExpiresAtMillis ?: return null
        return candidate.takeIf { it > 0L && it < expiresAt }
    }

    /**
     * Doubles from 30 seconds per attempt: 30,000 for attempt 1, 60,000 for attempt 2. From
     * attempt 13 on, 30,000 shl 12 = 122,880,000 exceeds the one-day cap, so the delay is
     * 86,400,000. The shift is clamped to 0..16, which keeps the shifted value far below Long
     * overflow.
     */
    private fun retryDelayMillis(attemptCount: Long): Long {
        val exponent = (attemptCount - 1L).coerceIn(0L, Limits.MaximumRetryShift.toLong()).toInt()
        return (Limits.InitialRetryDelayMillis shl exponent)
            .coerceAtMost(86_400_000L)
    }

    /**
     * Builds the acknowledgement from a fixed key set with ok always true, so equal
     * acknowledgements produce identical bytes.
     */
    private fun canonicalAcknowledgement(acknowledgement: ProgrammableBackupWatchtowerAcknowledgement): ByteArray =
        ProgrammableBackupWatchQueuePayloadCodec.canonicalJson(
            JSONObject()
                .put("accepted_at_millis", acknowledgement.acceptedAtMillis)
                .put("accepted_sequence", acknowledgement.acceptedSequence)
                .put("ack_sha256", acknowledgement.acknowledgementSha256)
                .put("ok", true)
                .put("plan_sha256", acknowledgement.planSha256),
        ).toByteArray(StandardCharsets.UTF_8)

    private fun isLowerHex(value: String, bytes: Int): Boolean =
        value.length == bytes * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Compares UTF-8 bytes with MessageDigest.isEqual. Strings of different lengths compare
     * unequal.
     */
    private fun constantTimeEqual(left: String, right: String): Boolean =
        MessageDigest.isEqual(
            left.toByteArray(StandardCharsets.UTF_8),
            right.toByteArray(StandardCharsets.UTF_8),
        )

    /**
     * Returns null on Long overflow so callers can block or treat the claim as stale instead of
     * throwing.
     */
    private fun addExactOrNull(left: Long, right: Long): Long? = try {
        Math.addExact(left, right)
    } catch (caught: ArithmeticException) {
        null
    }

    /**
     * Outcomes of one claim. Each maps to exactly one counter in drain.
     */
    private enum class AttemptOutcome { REGISTERED, RETRIED, BLOCKED, STALE_CLAIM }

    /**
     * ClaimDurationMillis is 300,000 (five minutes) and bounds the window that mutationTimestamp
     * must fit inside.
     */
    object Limits {
        const val MaximumClaimsPerDrain: Int = 8
        const val MaximumAcknowledgementBytes: Int = 4096
        const val SignatureBytes: Int = 64
        const val ClaimDurationMillis: Long = 5L * 60L * 1_000L
        const val InitialRetryDelayMillis: Long = 30L * 1_000L
        const val MaximumRetryShift: Int = 16
    }

    private companion object {
        private val RetryableServiceFailures = setOf(
            ProgrammableBackupWatchRegistrationServiceFailure.TEMPORARY_UNAVAILABLE,
            ProgrammableBackupWatchRegistrationServiceFailure.TRANSPORT,
            ProgrammableBackupWatchRegistrationServiceFailure.RESPONSE_LOST,
        )

        /**
         * Returning Nothing lets fail and cancel sit in expression positions, such as catch
         * branches that must otherwise yield a value.
         */
        private fun fail(
            failure: ProgrammableBackupWatchRegistrationAttemptCoordinatorFailure,
        ): Nothing = throw ProgrammableBackupWatchRegistrationAttemptCoordinatorException(failure)

        private fun cancel(): Nothing =
            throw CancellationException("Programmable backup watch registration cancelled")
    }
}
