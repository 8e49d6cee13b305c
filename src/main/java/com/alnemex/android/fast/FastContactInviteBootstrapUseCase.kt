package com.alnemex.android.fast

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType

const val fastContactInviteBootstrapAckType: String = "fast_contact_invite_bootstrap_ack"
const val fastContactInvitePayloadKind: String = "contact-invite"
private const val fastContactInviteTtlMillis: Long = 7L * 24L * 60L * 60L * 1_000L

/**
 * Accepts exactly 64 lowercase hex characters (32 bytes); uppercase input is rejected.
 */
internal fun isHexPublicKey(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Undecodable and script-hash addresses carry no public key and yield null.
 */
internal fun publicKeyHexFromAddress(address: String): String? {
    val decoded = KaspaAddress.decode(address) ?: return null
    return when (decoded.type) {
        KaspaAddressType.PubKey, KaspaAddressType.PubKeyEcdsa ->
            decoded.payload.joinToString("") { "%02x".format(it) }
        KaspaAddressType.ScriptHash -> null
    }
}
