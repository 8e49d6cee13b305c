/*
 * Describes a recovery export for one network and recovery key, holding its contacts.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

data class WalletIdentityRecoverySnapshot(
    val exportId: String,
    val network: CoreNetwork,
    val recoveryKeyId: String,
    val createdAtMillis: Long,
    val contacts: List<WalletIdentityRecoveryContact>,
) {
    /**
     * A null signature gives the unsigned form; the envelope passes its signature to the same
     * codec for the signed form.
     */
    fun canonicalUnsignedJson(): String = WalletIdentityRecoveryCodec.canonicalJson(this, null)

    /**
     * Prefixing the domain constant and a newline separates these signatures from signatures over
     * other message types.
     */
    fun signableMessage(): String = "$SignatureDomain\n${canonicalUnsignedJson()}"

    /**
     * Any exception thrown by validate becomes null, so callers get this snapshot back only when
     * it passes validation.
     */
    fun validatedOrNull(): WalletIdentityRecoverySnapshot? = runCatching {
        WalletIdentityRecoveryCodec.validate(this)
    }.map { this }.getOrNull()

    companion object {
        const val Version = 1L
        const val Type = "alnemex_identity_recovery_snapshot_v1"
        const val SignatureDomain = "ALNEMEX_IDENTITY_RECOVERY_SNAPSHOT_V1"
        const val MaximumContacts = 256
        const val MaximumHistoryEntries = 2048
        // 256 * 1024 = 262144 bytes.
        const val MaximumPlaintextBytes = 256 * 1024
    }
}
