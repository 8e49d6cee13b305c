package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime

class ProfileAvatarV2Coordinator(
    private val profileDao: ProfileDao,
    private val participantDao: ParticipantDao,
    private val attachmentRepository: AttachmentRepository,
    private val sendService: ProfileAvatarV2SendService,
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val activeBindingOverride: (suspend () -> ActiveAvatarBinding?)? = null,
    private val claimActiveBinding: (ActiveAvatarBinding) -> Boolean = { true },
    private val pushOutboundAllowed: () -> Boolean = { true },
    private val beforeDeleteGuaranteedSelfAvatarMutation: suspend () -> Unit = {},
    private val beforeMarkGuaranteedSelfAvatarApplication: suspend () -> Unit = {},
    private val beforeSendPairwiseIssuance: suspend () -> Unit = {},
) {
    private data class LocalAvatarDigest(
        val version: Long,
        val attachmentId: String?,
        val sha256: String?,
    )

    private data class PendingDeliveryReconciliation(
        val room: ConversationEntity,
        val job: ProfileAvatarV2PersistedJob,
    )

    internal suspend fun drainPendingAvatarRequests(
        trigger: ProfileAvatarV2RetryTrigger,
        peerAddress: String? = null,
    ): Int {
        if (!pushOutboundAllowedNow()) return 0
        if (!featureConfiguration.requestEnabled) return 0
        val binding = activeBinding() ?: return 0
        /**
         * A blank peer address is passed on as null.
         */
        val normalizedPeer = peerAddress?.let { normalizedAddress(it) }?.takeIf { it.isNotEmpty() }
        /**
         * One timestamp is shared by preparation and every job in this drain.
         */
        val now = nowMillis()
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_request_drain_inventory") ?: return 0
        val due = try {
            // The boundary covers only selecting and preparing due jobs; each job is processed
            // after it has been released.
            boundary.use {
                boundary.mutate("avatar_v2_request_drain_prepare") {
                    prepareDueAvatarRequestJobs(binding, normalizedPeer, trigger, now)
                }
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            // Authority was taken away; refresh the binding state before giving up.
            activeBinding()
            return 0
        }
        var processed = 0
        for (job in due) {
            // Permission is rechecked before every job so a drain stops partway once outbound push
            // is turned off, returning only the jobs already counted.
            if (!pushOutboundAllowedNow()) return processed
            when (processPendingAvatarRequestJob(binding, job, now)) {
                AvatarRetryJobDrainResult.Processed -> processed++
                AvatarRetryJobDrainResult.Skipped -> Unit
                // A stale owner ends the drain at once; the remaining due jobs are not attempted
                // under this binding.
                AvatarRetryJobDrainResult.OwnerStale -> return processed
            }
        }
        return processed
    }

    private suspend fun processPendingAvatarRequestJob(
        binding: ActiveAvatarBinding,
        job: ProfileAvatarV2RetryJob,
        now: Long,
    ): AvatarRetryJobDrainResult {
        val peerAddress = normalizedAddress(job.stablePeerAddress)
        // A job whose address normalizes to empty is skipped and not counted.
        if (peerAddress.isEmpty()) return AvatarRetryJobDrainResult.Skipped
        return DirectChatPeerAuthorityRuntime.withPeerOperations(listOf(peerAddress)) {
            processPendingAvatarRequestForPeer(binding, now, peerAddress)
        }
    }
}
