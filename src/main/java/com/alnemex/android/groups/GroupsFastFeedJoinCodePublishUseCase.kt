/*
 * Builds a join code descriptor, has the caller's signer sign it, and turns it into an opaque join
 * code and an optional share URL. It then makes a second descriptor for the published event,
 * without the epoch key, signs that one again, and wraps it in an event built by the event codec.
 * The event goes out through appendWithOutbox, which enqueues it in the optional outbox before the
 * network call. The outbox entry is then marked appended, scheduled for retry or marked failed.
 * The secret and the two descriptors never leave one call, so the class holds no state besides its
 * constructor dependencies.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.AlneMexGroupsV2Base64Url
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.protocol.AlneMexGroupsV2JoinCodeDescriptor

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONException
import org.json.JSONObject

/*
 * Creates and appends a signed join code event. Callers provide the signer
 * used for the descriptor and the event.
 */
class GroupsFastFeedJoinCodePublishUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
    private val outbox: GroupsFastFeedOutboxStore? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    suspend fun publishJoinCode(
        groupId: String,
        joinCodeId: String? = null,
        titleHint: String?,
        mode: AlneMexGroupsV2JoinAdmissionMode,
        ownerWallet: String,
        senderDeviceId: String,
        epochId: String = "epoch_1",
        membershipVersion: Int = 1,
        epochKeyBase64Url: String? = null,
        publicKeyHint: String?,
        clientLastKnownSeq: Long?,
        expiresAtMillis: Long? = null,
        maxUses: Int? = null,
        shareBaseUrl: String? = "https://share.example/g",
        signer: (String) -> String,
    ): GroupsFastFeedJoinCodePublishResult {
        // Thrown before the clock is read or any ID is generated, so a disabled flag leaves
        // nothing in the outbox.
        if (!enabled) throw IllegalArgumentException("Groups Fast Feed is disabled.")
        val now = nowMillis()
        val groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(groupId, titleHint)
        // A blank or whitespace-only ID falls back to a random one; for example " abc " becomes
        // "abc", and "  " becomes a generated "gjc_" ID.
        val joinCodeIdValue = joinCodeId?.trim()?.takeIf { it.isNotBlank() } ?: "gjc_${UUID.randomUUID().toString().lowercase()}"
        val eventId = "ge_${UUID.randomUUID().toString().lowercase()}"
        val secret = UUID.randomUUID().toString().lowercase()
        // The random secret is never stored or returned, so this hash cannot be rebuilt from
        // anything in the result.
        val verifierHash = Hashing.sha256Hex("$groupId:$joinCodeIdValue:$ownerWallet:$now:$secret")
        // Only OpenLink keeps the epoch ID, membership version and key; every other mode gets null
        // for all three in the descriptor.
        val openEpochId = epochId.takeIf { mode == AlneMexGroupsV2JoinAdmissionMode.OpenLink }
        val openMembershipVersion = membershipVersion.takeIf { mode == AlneMexGroupsV2JoinAdmissionMode.OpenLink }
        val openEpochKey = epochKeyBase64Url?.takeIf { mode == AlneMexGroupsV2JoinAdmissionMode.OpenLink }
        val descriptorWithoutSignature = AlneMexGroupsV2JoinCodeDescriptor(
            groupId = groupId,
            joinCodeId = joinCodeIdValue,
            mode = mode,
            titleHint = groupName,
            createdByWallet = ownerWallet,
            createdAtMillis = now,
            expiresAtMillis = expiresAtMillis,
            revokedAtMillis = null,
            maxUses = maxUses,
            webUrl = null,
            epochId = openEpochId,
            membershipVersion = openMembershipVersion,
            epochKeyBase64Url = openEpochKey,
            capabilityHash = verifierHash,
            descriptorSignature = "",
        )
        // The signed bytes are the canonical JSON with the descriptor_signature key removed, so a
        // verifier must strip that key before checking.
        val signedDescriptor = descriptorWithoutSignature.copy(
            descriptorSignature = signer(AlneMexGroupsV2CanonicalJson.encode(JSONObject(descriptorWithoutSignature.toJson().toString()).apply { remove("descriptor_signature") })),
        )
        // The join code is built from the first descriptor, which still carries the epoch key for
        // OpenLink.
        val defaultOpaqueJoinCode = joinCodeFor(signedDescriptor)
        // Trailing slashes and spaces are trimmed, so " base/ " becomes "base" and the URL is
        // "base/kgjoin1_…"; a null or blank base gives a null URL.
        val normalizedShareBase = shareBaseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
        val finalShareUrl = normalizedShareBase?.let { "$it/$defaultOpaqueJoinCode" }

        // The descriptor inside the published event leaves out the epoch key and is signed again.
        val eventDescriptorWithoutSignature = signedDescriptor.copy(
            epochKeyBase64Url = null,
            descriptorSignature = "",
        )
        // The signer is called once per descriptor and is also handed to the event builder.
        val eventDescriptor = eventDescriptorWithoutSignature.copy(
            descriptorSignature = signer(AlneMexGroupsV2CanonicalJson.encode(JSONObject(eventDescriptorWithoutSignature.toJson().toString()).apply { remove("descriptor_signature") })),
        )
        // The event takes the caller's epochId and membershipVersion in every mode; a null
        // publicKeyHint becomes an empty string.
        val event = AlneMexGroupsV2EventCodec.buildJoinCodeEvent(
            groupId,
            eventId,
            epochId,
            membershipVersion,
            ownerWallet,
            senderDeviceId,
            now,
            eventDescriptor,
            publicKeyHint.orEmpty(),
            signer,
        )
        val append = appendWithOutbox(groupId, eventId, clientLastKnownSeq, event.json, now)
        // The result carries signedDescriptor, with any epoch key, rather than the event's
        // descriptor.
        return GroupsFastFeedJoinCodePublishResult(event, append, signedDescriptor, defaultOpaqueJoinCode, finalShareUrl)
    }

    @Throws(JSONException::class)
    private fun joinCodeFor(descriptor: AlneMexGroupsV2JoinCodeDescriptor): String {
        // Encodes the descriptor's ordinary JSON, not its canonical form, as Base64Url.
        val payload = AlneMexGroupsV2Base64Url.encode(descriptor.toJson().toString().toByteArray(Charsets.UTF_8))
        return "kgjoin1_$payload"
    }

    private suspend fun appendWithOutbox(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?,
        event: JSONObject,
        createdAtMillis: Long,
    ): GroupsFastFeedAppendResult {
        // The enqueue happens before the network call, so the outbox has a record even if the
        // append throws.
        outbox?.enqueue(groupId = groupId, eventId = eventId, clientLastKnownSeq = clientLastKnownSeq, event = event, createdAtMillis = createdAtMillis)
        return try {
            client.append(groupId, clientLastKnownSeq, event).also { outbox?.markAppended(groupId, eventId) }
        } catch (error: IOException) {
            // A retryable failure with an outbox yields a synthetic result with serverSeq 0 and no
            // push targets instead of an exception.
            if (outbox != null && isRetryableGroupsFastFeedNetworkFailure(error)) {
                outbox.scheduleRetryByEvent(groupId, eventId, 0, error)
                GroupsFastFeedAppendResult(
                    groupId = groupId,
                    eventId = eventId,
                    serverSeq = 0L,
                    latestSeq = clientLastKnownSeq ?: 0L,
                    pushTargetCount = 0,
                    deduped = false,
                )
            } else {
                // Without an outbox, every IOException is rethrown.
                outbox?.markFailedByEvent(groupId, eventId, error)
                throw error
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            outbox?.markFailedByEvent(groupId, eventId, error)
            throw error
        }
    }
}
