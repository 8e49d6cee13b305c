package com.alnemex.android.push

import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale

object AlneMexPresencePushManager {
    /**
     * Volatile, so a window set on one thread is seen on others. At zero the backoff is never
     * active, because current time is always later.
     */
    @Volatile
    private var endpointDisabledUntilMillis: Long = 0L

    // True while the presence endpoint is still in its disabled window.
    private fun presenceEndpointBackoffActive(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Strict comparison, so the endpoint counts as enabled again exactly at the deadline.
        return nowMillis < endpointDisabledUntilMillis
    }

    suspend fun sendContextualMessageHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        contextualPayload: String,
        contextualAlias: String,
        payloadKind: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        // Target must be a 64-character transaction id.
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        // Bad input returns silently. Only a transport that reports false makes the check below
        // throw IllegalStateException.
        if (normalizedTarget.length != 64) return
        val normalizedPayload = contextualPayload.trim()
        // The prefix match ignores case, but the payload keeps its original case and is only
        // trimmed, unlike the target and alias.
        if (!normalizedPayload.startsWith("ciph_msg:1:comm:", ignoreCase = true)) return
        val normalizedAlias = contextualAlias.trim().lowercase(Locale.ROOT)
        // The alias is lowercased before both checks, so "KBR1_x__KBP1" passes and is sent as
        // "kbr1_x__kbp1".
        if (!normalizedAlias.startsWith("kbr1_") || !normalizedAlias.endsWith("__kbp1")) return
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "contextual",
            normalizedTarget,
            null,
            normalizedPayload,
            normalizedAlias,
            payloadKind,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        check(sent) { "Contextual push payload was not transported" }
    }

    suspend fun sendContextualWakeHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        contextualAlias: String,
        payloadKind: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        // The wake variant sends no payload, so only the target and alias are validated.
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        if (normalizedTarget.length != 64) return
        val normalizedAlias = contextualAlias.trim().lowercase(Locale.ROOT)
        if (!normalizedAlias.startsWith("kbr1_") || !normalizedAlias.endsWith("__kbp1")) return
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "contextual",
            normalizedTarget,
            null,
            null,
            normalizedAlias,
            payloadKind,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        check(sent) { "Contextual push wake was not transported" }
    }

    suspend fun sendPaymentMessageHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        paymentPayload: String,
        payloadKind: String? = "payment",
        amount: String? = null,
        amountSompi: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        if (normalizedTarget.length != 64) return
        val normalizedPayload = paymentPayload.trim()
        // Any payload that does not parse as a Payment is dropped without an error. The payload is
        // sent trimmed but not lowercased.
        if (KasiaPayload.parseTransport(normalizedPayload).type != KasiaPayloadType.Payment) return
        // An explicit null falls back to "payment", so the kind sent is never null.
        val kind = payloadKind ?: "payment"
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "payment",
            normalizedTarget,
            null,
            normalizedPayload,
            null,
            kind,
            amount,
            amountSompi,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        check(sent) { "Payment push payload was not transported" }
    }

    suspend fun sendPaymentWakeHint(
        walletRepository: WalletRepository,
        peerAddress: String,
        targetTxId: String,
        payloadKind: String? = "payment",
        amount: String? = null,
        amountSompi: String? = null,
        expectedSenderAddress: String? = null,
        client: PushRegistrationClient = PushRegistrationClient(),
        onTransportStarted: suspend () -> Unit = {}
    ) {
        // Only the target length is checked, and no payload is sent.
        val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
        if (normalizedTarget.length != 64) return
        val kind = payloadKind ?: "payment"
        val sent = sendPresenceEventOrThrow(
            walletRepository,
            peerAddress,
            "payment",
            normalizedTarget,
            null,
            null,
            null,
            kind,
            amount,
            amountSompi,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted
        )
        check(sent) { "Payment push wake was not transported" }
    }

}
