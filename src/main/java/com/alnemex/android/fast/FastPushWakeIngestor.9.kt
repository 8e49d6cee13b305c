package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object FastPushWakeIngestor {
    private suspend fun bootstrapGroupsFastFeedAfterDirectInvite(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        groupId: String,
    ) {
        val appContext = context.applicationContext
        val logs = DiagnosticLogRepository(database)
        // Each step is wrapped separately, so a failed registration refresh still lets the
        // bootstrap sync run, and neither failure propagates.
        runCatching {
            val registration = GroupsFastFeedRuntime.refreshFcmRegistration(appContext)
            logFastWake(
                logs,
                wake,
                "fast_group_feed_registration_${registration.skippedReason ?: if (registration.registered) "registered" else "not_registered"}",
            )
        }.onFailure { error ->
            Log.w("AlneMexFastWake", "Failed to refresh Groups Fast Feed registration after direct invite group=$groupId", error)
            logFastWake(logs, wake, "fast_group_feed_registration_failed")
        }
        runCatching {
            val sync = GroupsFastFeedRuntime.syncVisibleGroup(
                context = appContext,
                groupId = groupId,
                reason = "fast_group_invite_materialized",
                limit = 1,
            )
            logFastWake(
                logs,
                wake,
                "fast_group_feed_bootstrap_${sync.skippedReason ?: sync.summary.skippedReason ?: "synced"}",
            )
        }.onFailure { error ->
            Log.w("AlneMexFastWake", "Failed to bootstrap Groups Fast Feed after direct invite group=$groupId", error)
            logFastWake(logs, wake, "fast_group_feed_bootstrap_failed")
        }
    }

    private suspend fun storeDeliveredEpochKeyIfPresent(
        database: AlneMexDatabase,
        plaintext: String,
        groupId: String,
        walletAddress: String,
        eventCreatedAtMillis: Long,
        nowMillis: Long,
    ): Boolean {
        // Plaintext that is not a JSON object, or has no epoch key, returns false instead of
        // throwing.
        val obj = runCatching { JSONObject(plaintext) }.getOrNull() ?: return false
        val epochKeyBase64Url = obj.cleanDeliveredString("epochKeyBase64Url")
            ?: obj.cleanDeliveredString("epoch_key_base64_url")
            ?: return false
        val targetWallet = obj.cleanDeliveredString("targetAddress")
            ?: obj.cleanDeliveredString("target_address")
        // An absent or blank target address is accepted; only a target naming a different wallet
        // (compared case-insensitively) rejects the key.
        if (!targetWallet.isNullOrBlank() && !targetWallet.equals(walletAddress, ignoreCase = true)) {
            return false
        }
        // camelCase keys are checked before snake_case; missing values fall back to "epoch_1" and
        // membership version 1.
        val epochId = obj.cleanDeliveredString("epochId")
            ?: obj.cleanDeliveredString("epoch_id")
            ?: "epoch_1"
        val membershipVersion = when {
            // optInt also yields 1 when the value is present but not numeric.
            obj.has("membershipVersion") -> obj.optInt("membershipVersion", 1)
            obj.has("membership_version") -> obj.optInt("membership_version", 1)
            else -> 1
        }
        val groupRepository = GroupRepository(database)
        return groupRepository.storeDeliveredEpochKeyIfActiveParent(
            AlneMexGroupsV2EpochKey(
            groupId = groupId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            epochKeyBase64Url = epochKeyBase64Url,
                firstSeenAtMillis = nowMillis,
            ),
            validFromMillis = eventCreatedAtMillis,
            nowMillis = nowMillis,
        )
    }

    private fun JSONObject.cleanDeliveredString(name: String): String? {
        // A JSON null or whitespace-only value is treated the same as a missing key.
        return if (has(name) && !isNull(name)) {
            optString(name).trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }
    }

    private fun isFastMediaPayloadKind(payloadKind: String): Boolean {
        // Locale.US keeps lowercasing independent of the device language.
        return when (payloadKind.trim().lowercase(Locale.US)) {
            "image", "video", "audio", "file", "pdf" -> true
            else -> false
        }
    }

    private fun fastSenderProofStatus(
        envelope: FastMessageEnvelope,
        signedEnvelopeJson: String?,
    ) = FastSenderProofContract.verificationStatus(
        envelope = envelope,
        signedEnvelopeJson = signedEnvelopeJson,
        schnorrVerifier = { publicKeyHex, message, signatureHex ->
            NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)
        },
    )

    private fun referenceEnvelopeMatchesWake(
        envelope: FastMessageEnvelope,
        wake: FastPushWakePayload,
        wakeEnvelopeRef: String?,
    ): Boolean {
        if (envelope.deliveryKind != FastMessageDeliveryKind.Reference) return false
        if (envelope.fastMessageId != wake.fastMessageId) return false
        if (!envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true)) return false
        if (!envelope.toWallet.equals(wake.toWallet, ignoreCase = true)) return false
        if (!envelope.payloadKind.equals(wake.payloadKind, ignoreCase = true)) return false
        val envelopeRef = envelope.envelopeRef?.trim()?.takeIf { it.isNotEmpty() }
        // An envelope without a reference matches any wake; one with a reference must equal the
        // wake's reference exactly, including case.
        return envelopeRef == null || envelopeRef == wakeEnvelopeRef
    }

    // Stable peer conversation id: first 24 hex chars of SHA-256 over the normalized address.
    private fun conversationIdForAddress(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.US).toByteArray(Charsets.UTF_8))
        // The 32-byte digest gives 64 hex chars, so ids are always "peer_" plus 24 chars, 29 in
        // total.
        return "peer_" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    private suspend fun logFastWake(
        logs: DiagnosticLogRepository,
        wake: FastPushWakePayload,
        event: String,
    ) {
        logs.log(
            level = "INFO",
            category = "fast_push",
            event = event,
            detail = "type=${wake.type}; fastMessageId=${wake.fastMessageId.take(48)}; from=${wake.fromWallet.take(32)}; payloadKind=${wake.payloadKind}",
        )
    }

}
