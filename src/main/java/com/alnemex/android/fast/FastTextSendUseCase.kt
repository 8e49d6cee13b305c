package com.alnemex.android.fast

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType

import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONObject

/** Default inline TTL: seven days. */
private const val defaultFastInlineTtlMillis = 604_800_000L
private const val maxFastLocalPreviewLength = 4096

/** Internal control types treated as transient profile-avatar controls. */
private val avatarAuthenticatedInternalControlTypes = setOf(
    "profile_avatar_hint_v2",
    "profile_avatar_request_v2",
    "profile_avatar_response_v2",
)

/** Whether the payload is an internal profile-avatar V2 or capability-ack control message. */
internal fun isProfileAvatarV2TransientControl(
    payloadKind: String,
    payload: String,
): Boolean {
    if (payloadKind != "internal") return false
    // JSON that cannot be parsed counts as not a control message instead of throwing.
    val control = runCatching { JSONObject(payload) }.getOrNull() ?: return false
    return control.optString("type").let { type ->
        type in avatarAuthenticatedInternalControlTypes || type == "alnemex_capability_ack_v1"
    }
}

/**
 * Builds the delete-acknowledgement payload, writing each field in both
 * camelCase and snake_case.
 */
internal fun fastMessageDeleteAckPayload(
    targetTxId: String,
    actorAddress: String,
    acknowledgedAtMillis: Long,
): String {
    // Trimming and lowercasing with the ROOT locale makes hex ids match whatever their case or the
    // device locale. For example, " AB12 " becomes "ab12".
    val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
    require(normalizedTarget.isNotEmpty()) { "Ziel-Transaktion fehlt." }
    val normalizedActor = actorAddress.trim()
    require(normalizedActor.isNotEmpty()) { "ACK-Wallet fehlt." }
    return JSONObject()
        .put("type", "msg_delete_ack_v1")
        .put("targetTxId", normalizedTarget)
        .put("target_tx_id", normalizedTarget)
        .put("actorAddress", normalizedActor)
        .put("actor_address", normalizedActor)
        .put("acknowledgedAt", acknowledgedAtMillis)
        .put("acknowledged_at", acknowledgedAtMillis)
        .toString()
}

private fun publicKeyHexFromAddress(address: String): String? {
    val decoded = KaspaAddress.decode(address) ?: return null
    return when (decoded.type) {
        // Both public-key address types give their payload as lowercase hex. Script-hash addresses
        // carry no public key, so they give null.
        KaspaAddressType.PubKey, KaspaAddressType.PubKeyEcdsa ->
            decoded.payload.joinToString("") { byte -> "%02x".format(byte) }
        KaspaAddressType.ScriptHash -> null
    }
}

/**
 * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters.
 */
private fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte) }
