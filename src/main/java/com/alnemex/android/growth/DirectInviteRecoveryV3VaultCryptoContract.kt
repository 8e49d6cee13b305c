/*
 * Fixed AES-GCM parameters for vault crypto: 12-byte nonce, 128-bit tag, 256-bit key, and AAD
 * whose UTF-8 bytes must match when sealing and opening; aad re-encodes on each read.
 */
package com.alnemex.android.growth

import kotlin.text.Charsets

object DirectInviteRecoveryV3VaultCryptoContract {
    const val transformation: String = "AES/GCM/NoPadding"
    const val nonceBytes: Int = 12
    const val tagBits: Int = 128
    const val keyBits: Int = 256
    const val fixedKeyAlias: String = "app.alnemex.contact-growth.direct-invite-recovery.v3"
    const val aadUtf8: String =
        "alnemex_contact_growth_direct_invite_recovery|envelope=3" +
            "|format=alnemex-canonical-json-v1"
    val aad: ByteArray
        get() = aadUtf8.toByteArray(Charsets.UTF_8)
}
