/*
 * Drains one pending avatar request retry job for a peer and reports whether it was processed,
 * skipped, or its owner is stale. The job is first loaded, then handled by exactly one of these
 * paths: defer it once its retries are exhausted, drop the request when the peer is no longer an
 * active contact, complete it when the stored remote state already satisfies it, or send a fresh
 * request. Job reads and store changes run inside boundary.mutate on one boundary. A rejected send
 * authority anywhere in the block becomes OwnerStale.
 */
package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.db.AlneMexLocalTruthPolicy

internal suspend fun ProfileAvatarV2Coordinator.processPendingAvatarRequestJob(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    now: Long,
    stablePeer: String,
): AvatarRetryJobDrainResult {
    // A null boundary means this binding cannot take exact control, so the job is left untouched
    // and OwnerStale is returned.
    val boundary = acquireExactAvatarControlBoundary(
        binding = binding,
        operation = "avatar_v2_request_drain_job",
    ) ?: return AvatarRetryJobDrainResult.OwnerStale
    return try {
        // use closes the boundary on every exit, including each return@use and thrown exceptions.
        boundary.use {
            val job = boundary.mutate("avatar_v2_request_drain_job_read") {
                loadRetryJob(binding, stablePeer)
            } ?: return@use AvatarRetryJobDrainResult.Skipped
            // A deferred job, or one not yet due, is left alone; for example, nextAttemptAtMillis
            // 5000 with now 4000 is skipped.
            if (job.deferred || job.nextAttemptAtMillis > now) {
                return@use AvatarRetryJobDrainResult.Skipped
            }
            // Retries are exhausted once attemptCount reaches the backoff table length; with four
            // backoff entries, a fourth failed attempt leads here and the job is deferred instead
            // of sent.
            if (job.attemptCount >= ProfileAvatarV2RetryStore.retryBackoffMillis.size) {
                boundary.mutate("avatar_v2_request_defer_exhausted") {
                    retryDeferredAvatarRequest(
                        currentJob = job,
                        binding = binding,
                        stablePeer = stablePeer,
                        now = now,
                    )
                }
                return@use AvatarRetryJobDrainResult.Processed
            }
            // Only a conversation whose normalized peer still matches and which is not locally deleted counts.
            val currentConversation = conversationForPeer(stablePeer)
                ?.takeUnless { conversation ->
                    normalizedAddress(conversation.peerAddress) != stablePeer ||
                        AlneMexLocalTruthPolicy.isConversationDeleted(
                            database = database,
                            conversationId = conversation.id,
                            peerAddress = stablePeer,
                        )
                }
            // isActiveContact is only consulted when a valid conversation exists, so activeContact
            // true implies a non-null conversation.
            val activeContact = currentConversation != null && isActiveContact(stablePeer)
            val capability = capabilityStore.capabilityFor(binding.walletScope, stablePeer, now)
            if (!activeContact) {
                boundary.mutate("avatar_v2_request_remove_inactive_contact") {
                    removeStoredAvatarRequest(
                        binding = binding,
                        stablePeer = stablePeer,
                    )
                }
                return@use AvatarRetryJobDrainResult.Processed
            }
            // An active contact that fails eligibility keeps its stored request for a later drain.
            if (!isProfileAvatarV2RetryEligible(featureConfiguration, activeContact, capability)) {
                return@use AvatarRetryJobDrainResult.Skipped
            }
            val currentRemote = profileStore.loadRemote(stablePeer)
            val currentState = currentRemote?.avatarStateV2
            // An image state counts as satisfied only when its asset is also stored locally; other
            // kinds are satisfied by the state alone.
            if (currentState != null &&
                job.isSatisfiedBy(currentState) &&
                (
                    currentState.kind != ProfileAvatarKindV2.Image ||
                        profileStore.remoteAvatarAssetForState(stablePeer, currentState) != null
                    )
            ) {
                boundary.mutate("avatar_v2_request_complete_satisfied") {
                    completeSatisfiedAvatarRequest(
                        binding = binding,
                        stablePeer = stablePeer,
                        current = currentState,
                    )
                }
                return@use AvatarRetryJobDrainResult.Processed
            }
            // This cannot throw, because reaching here requires activeContact, which required a
            // non-null conversation.
            val conversation = checkNotNull(currentConversation)
            sendRequest(
                binding = binding,
                conversation = conversation,
                knownState = currentState,
                retryJob = job,
                ownerBoundary = boundary,
            )
            AvatarRetryJobDrainResult.Processed
        }
    } catch (_: ProcessOwnedSendAuthorityRejectedException) {
        // The result of activeBinding() is discarded; only its call precedes reporting OwnerStale.
        activeBinding()
        AvatarRetryJobDrainResult.OwnerStale
    }
}
