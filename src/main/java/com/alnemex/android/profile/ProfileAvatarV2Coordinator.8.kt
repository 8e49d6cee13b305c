package com.alnemex.android.profile

import com.alnemex.android.db.ConversationEntity
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of ProfileAvatarV2Coordinator. It shows the outbound
// request send flow: it takes the outbound mutex, checks that the binding and
// peer capability still allow a send, reads and schedules retry state through
// the owner boundary, stages and transports the request, and records the result.
//
// Members used here, declared in other parts of the class:
//   private fun pushOutboundAllowedNow(): Boolean
//   suspend fun bindingIsCurrent(binding: ActiveAvatarBinding): Boolean
//   class ActiveAvatarBinding
//   companion object (outboundRequestMutex)
//   retryStore, keyStore
class ProfileAvatarV2Coordinator(
    private val profileStore: AlneMexProfileStore,
    private val capabilityStore: ProfileAvatarV2CapabilityStore,
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val nowMillis: () -> Long,
) {
    private suspend fun sendRequest(
        binding: ActiveAvatarBinding,
        conversation: ConversationEntity,
        knownState: AvatarStateV2?,
        retryJob: ProfileAvatarV2RetryJob,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): Boolean {
        if (!pushOutboundAllowedNow()) return false
        // One mutex per wallet scope and peer, so at most one request to a peer is in progress at
        // a time.
        val mutex = outboundRequestMutex(binding.walletScope, conversation.peerAddress)
        var requestAccepted = false
        mutex.withLock {
            // Waiting for the mutex can outlast the binding or the push permission, so both are
            // checked again under the lock.
            if (!bindingIsCurrent(binding)) return@withLock
            if (!pushOutboundAllowedNow()) return@withLock
            if (!featureConfiguration.canRequestFrom(true)) return@withLock
            if (capabilityStore.capabilityFor(
                    binding.walletScope,
                    conversation.peerAddress,
                    nowMillis(),
                ) != ProfileAvatarV2PeerCapability.Confirmed
            ) {
                return@withLock
            }

            val job =
                ownerBoundary.mutate("avatar_v2_request_job_read") {
                    retryStore.currentJob(
                        walletScope = binding.walletScope,
                        presentationOwner = binding.presentationOwner,
                        ownerAddress = conversation.peerAddress,
                        ownerSequence = binding.ownerSequence,
                    )
                }
                    ?: return@withLock
            // Sends only for the job this retry was scheduled for; an attempt count at or past the
            // backoff table size means retries are exhausted.
            if (job.desiredRevisionId != retryJob.desiredRevisionId ||
                job.deferred ||
                job.attemptCount >= ProfileAvatarV2RetryStore.retryBackoffMillis.size
            ) {
                return@withLock
            }
            val requestTimeMillis = nowMillis()
            if (job.nextAttemptAtMillis > requestTimeMillis) return@withLock

            // While a retry-after value is set, reschedule instead of sending.
            val retryAfter =
                ownerBoundary.mutate("avatar_v2_request_retry_after_read") {
                    capabilityStore.retryAfterMillis(
                        binding.walletScope,
                        conversation.peerAddress,
                        requestTimeMillis,
                    )
                }
            if (retryAfter != null) {
                // Re-reads the job and re-checks the binding inside the boundary so the deferral
                // never lands on a claim replaced since the first read.
                ownerBoundary.mutate("avatar_v2_request_retry_after_schedule") {
                    if (bindingIsCurrent(binding)) {
                        retryStore.currentJob(
                            walletScope = binding.walletScope,
                            presentationOwner = binding.presentationOwner,
                            ownerAddress = conversation.peerAddress,
                            ownerSequence = binding.ownerSequence,
                        )?.let {
                            retryStore.deferUntil(
                                claim = it,
                                notBeforeMillis = retryAfter,
                                currentTimeMillis = requestTimeMillis,
                            )
                        }
                    }
                }
                return@withLock
            }
            // Checked again because the reads above may have run long enough for pushes to be
            // disallowed.
            if (!pushOutboundAllowedNow()) return@withLock

            val staged =
                ownerBoundary.mutate(
                    "avatar_v2_request_stage",
                ) {
                    stageRequest(
                        binding = binding,
                        contact = conversation,
                        currentJob = job,
                        accountFingerprintHex = keyStore.accountFingerprintHex(binding.walletScope),
                        currentTimeMillis = requestTimeMillis,
                    )
                }
                    ?: return@withLock
            val request =
                ProfileAvatarRequestV2(
                    requestId = staged.first.requestId,
                    subjectAddress = job.ownerAddress,
                    presentationOwner = binding.presentationOwner,
                    desiredRevisionCounter = knownState?.revisionCounter,
                    desiredRevisionId = knownState?.revisionId,
                    desiredContentSha256Hex =
                        knownState
                            ?.takeIf { it.kind == ProfileAvatarKindV2.Image }
                            ?.takeIf {
                                profileStore.remoteAvatarAssetForState(
                                    conversation.peerAddress,
                                    it,
                                ) != null
                            }
                            ?.contentSha256Hex,
                    createdAtMillis = requestTimeMillis,
                    expiresAtMillis = staged.first.expiresAtMillis,
                )
            // Transport runs without the owner pin, so ownership may change while the send is in
            // flight; every branch below checks it again before writing.
            val outcome =
                ownerBoundary.withoutOwnerPinForFastTransport("avatar_v2_request_transport") {
                    sendOutcome(conversation, request, binding)
                }
            if (outcome.accepted) {
                // Throws if ownership moved during transport, so an accepted result is only
                // reported for the current owner.
                ownerBoundary.requireCurrent("avatar_v2_request_accepted_result")
                requestAccepted = true
            } else if (outcome === AvatarInternalSendOutcome.Denied) {
                // Denied is final for this request, so its pending and requester keys are dropped
                // and the job is rescheduled as a protocol denial.
                ownerBoundary.mutate("avatar_v2_request_denied_cleanup") {
                    if (bindingIsCurrent(binding)) {
                        keyStore.deletePending(
                            walletScope = binding.walletScope,
                            requestId = request.requestId,
                            ownerAddress = conversation.peerAddress,
                            ownerSequence = binding.ownerSequence,
                        )
                        keyStore.deleteRequester(
                            walletScope = binding.walletScope,
                            requestId = request.requestId,
                            presentationOwner = binding.presentationOwner,
                        )
                        // Uses a fresh clock reading because the transport may have taken
                        // noticeable time since requestTimeMillis.
                        retryStore.scheduleRetry(
                            claim = job,
                            errorKind = AlneMexAvatarRetryErrorKind.RequestProtocolDenied,
                            currentTimeMillis = nowMillis(),
                        )
                    }
                }
            } else {
                // Neither accepted nor denied means the peer may or may not have the request, so
                // it is deferred until foreground instead of being deleted, and only when staging
                // returned a second claim.
                ownerBoundary.mutate("avatar_v2_request_ambiguous_cleanup") {
                    if (bindingIsCurrent(binding)) {
                        staged.second?.let {
                            retryStore.deferUntilForeground(
                                claim = it,
                                currentTimeMillis = nowMillis(),
                            )
                        }
                    }
                }
            }
        }
        // Stays false for every early exit and for denied or ambiguous outcomes.
        return requestAccepted
    }

}
