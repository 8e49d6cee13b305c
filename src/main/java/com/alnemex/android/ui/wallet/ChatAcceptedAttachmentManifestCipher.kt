/*
 * Declares how manifest bytes are sealed and opened, each operation keyed by the recovery job id.
 */
package com.alnemex.android.ui.wallet

internal interface ChatAcceptedAttachmentManifestCipher {
    fun seal(jobId: String, plaintext: ByteArray): ByteArray
    fun open(jobId: String, ciphertext: ByteArray): ByteArray
}
