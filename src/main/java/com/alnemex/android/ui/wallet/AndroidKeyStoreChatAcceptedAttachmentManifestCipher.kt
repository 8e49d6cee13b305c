package com.alnemex.android.ui.wallet

/**
 * Seals accepted-attachment recovery manifests at rest with the Android Keystore AES-GCM cipher
 * that the composer drafts use; the job id is the authenticated associated data.
 */
internal class AndroidKeyStoreChatAcceptedAttachmentManifestCipher : ChatAcceptedAttachmentManifestCipher {
    private val keystoreCipher = ChatComposerDraftManifestCipher()

    override fun seal(jobId: String, plaintext: ByteArray): ByteArray = keystoreCipher.seal(jobId, plaintext)

    override fun open(jobId: String, ciphertext: ByteArray): ByteArray = keystoreCipher.open(jobId, ciphertext)
}
