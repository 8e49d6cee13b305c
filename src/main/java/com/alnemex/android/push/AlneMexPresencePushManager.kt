package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.protocol.AlneMexReadReceiptState
import java.util.concurrent.atomic.AtomicLong
import kotlin.ULong
import kotlinx.coroutines.delay

/*
 * Sends presence, typing, recording, probe, ack, beaming and receipt-hint events to a peer.
 */
object AlneMexPresencePushManager {
    private const val presencePath = "/v1/push/presence"
    /**
     * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    private const val endpointBackoffMillis = 10 * 60 * 1000L
    private const val tag = "AlneMexPresencePush"
    @Volatile
    private var endpointDisabledUntilMillis = 0L
    private val lastTypingEventTimestampMillis = AtomicLong(0L)

    suspend fun sendActivity(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        if (!settings.sendActivityStatus) return
        sendPresence(
            context = context,
            peerAddress = peerAddress,
            kind = AlneMexPresenceKind.Activity,
            client = client,
        )
    }

    suspend fun sendTyping(
        context: Context,
        peerAddress: String,
        isTyping: Boolean,
        client: PushRegistrationClient = PushRegistrationClient(),
        eventTimestampMs: ULong? = null,
    ) {
        // The timestamp is reserved before the settings check, so a reserved value is used up even
        // when the event is suppressed.
        val dispatchTimestampMs = eventTimestampMs ?: reserveTypingEventTimestampMillis()
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        // Typing events need both activity and typing status enabled. Voice-recording events use
        // the same two flags.
        if (settings.sendActivityStatus && settings.sendTypingStatus) {
            sendPresence(
                context = appContext,
                peerAddress = peerAddress,
                kind = if (isTyping) AlneMexPresenceKind.TypingStart else AlneMexPresenceKind.TypingStop,
                timestampMs = dispatchTimestampMs,
                client = client,
            )
        }
    }

    fun reserveTypingEventTimestampMillis(): ULong = nextTypingEventTimestampMillis().toULong()

    suspend fun sendVoiceRecording(
        context: Context,
        peerAddress: String,
        isRecording: Boolean,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        if (settings.sendActivityStatus && settings.sendTypingStatus) {
            sendPresence(
                context = appContext,
                peerAddress = peerAddress,
                kind = if (isRecording) AlneMexPresenceKind.VoiceRecordingStart else AlneMexPresenceKind.VoiceRecordingStop,
                client = client,
            )
        }
    }

    /**
     * Probes and acks are sent regardless of the presence settings.
     */
    suspend fun sendModernProbe(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        // The probe is marked sent before dispatch, so it stays recorded even if sending fails.
        ContactChatPreferencesStore(appContext).markModernProbeSent(peerAddress, System.currentTimeMillis())
        sendPresence(appContext, peerAddress, AlneMexPresenceKind.ModernProbe, client = client)
    }

    suspend fun sendModernAck(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        sendPresence(appContext, peerAddress, AlneMexPresenceKind.ModernAck, client = client)
    }

    suspend fun sendMessageBeaming(
        context: Context,
        peerAddress: String,
        client: PushRegistrationClient = PushRegistrationClient(),
    ) {
        val appContext = context.applicationContext
        val settings = AlneMexPresenceSettingsStore(appContext).load()
        if (!settings.sendActivityStatus) return
        sendPresence(appContext, peerAddress, AlneMexPresenceKind.MessageBeaming, client = client)
    }

    suspend fun sendReceiptHint(
        context: Context,
        peerAddress: String,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        client: PushRegistrationClient = PushRegistrationClient(),
    ): Boolean {
        // Trimming and lowercasing let mixed-case or padded ids through. A blank id returns false
        // before any settings are read.
        val normalizedTxId = targetTxId.trim().lowercase().takeIf { it.isNotEmpty() } ?: return false
        // Only 64-character lowercase hex transaction ids are accepted.
        if (normalizedTxId.length != 64 || !normalizedTxId.all { it in '0'..'9' || it in 'a'..'f' }) return false
        val normalizedPeer = peerAddress.trim()
            .lowercase()
            .takeIf { it.isNotEmpty() }
            ?: return false
        // The whole dispatch, including the retry delays, runs inside this block keyed by the
        // normalized peer, and its result is the function's result.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(normalizedPeer) {
            val appContext = context.applicationContext
            val settings = AlneMexPresenceSettingsStore(appContext).load()
                .normalizedForReadReceiptState(state)
            // Played and Missed receipts ignore the activity-status setting. Played is still gated
            // separately by the voice-recording-played setting just below.
            val canSendPresence = state == AlneMexReadReceiptState.Played ||
                state == AlneMexReadReceiptState.Missed ||
                settings.sendActivityStatus
            if (state == AlneMexReadReceiptState.Played && !settings.sendVoiceRecordingPlayedReceipts) return@withPeerOperation false
            if (!canSendPresence) return@withPeerOperation false
            if (requiresPeerBackend(normalizedPeer)) {
                val directChat = awaitDirectChatBackend(normalizedPeer)
                installModernDirectChatReceiptHook()
                installMissedVoiceCallMessageHook()
                var delivered = runCatching {
                    directChat.sendReadReceiptNow(
                        peerOnion = normalizedPeer,
                        targetTxId = normalizedTxId,
                        state = state,
                    )
                }
                    .onFailure { error ->
                        Log.w(tag, "direct read-receipt dispatch error peer=${normalizedPeer.takeLast(12)} txId=${normalizedTxId.take(16)}", error)
                    }
                    .getOrDefault(false)
                // Up to two retries after the first attempt, waiting 2 s and then 4 s, so a
                // receipt gets at most three direct attempts over about 6 s of delay. Each retry
                // fetches the backend again instead of reusing the first one.
                repeat(2) {
                    if (delivered) return@repeat
                    delay(2_000L * (it + 1))
                    val retryBackend = awaitDirectChatBackend(normalizedPeer)
                    delivered = runCatching {
                        retryBackend.sendReadReceiptNow(
                            peerOnion = normalizedPeer,
                            targetTxId = normalizedTxId,
                            state = state,
                        )
                    }
                        .onFailure { error ->
                            Log.w(tag, "direct read-receipt retry error peer=${normalizedPeer.takeLast(12)} txId=${normalizedTxId.take(16)}", error)
                        }
                        .getOrDefault(false)
                }
                if (delivered) {
                    // A direct delivery is recorded only when a direct attempt succeeded, never
                    // for the presence fallback.
                    DirectChatReliabilityStore(appContext).noteDirectDelivery(normalizedPeer, System.currentTimeMillis())
                    return@withPeerOperation true
                }
            }
            // Reached when the peer needs no backend or every direct attempt failed. The settings
            // were already checked above, which is why the receipt-hint bypass flag is passed.
            sendPresence(
                context = context,
                peerAddress = normalizedPeer,
                kind = AlneMexPresenceKind.ReceiptHint,
                client = client,
                targetTxId = normalizedTxId,
                receiptState = state,
                allowReceiptHintSettingBypass = true,
            )
        }
    }

}
