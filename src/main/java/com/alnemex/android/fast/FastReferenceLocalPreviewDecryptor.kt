/*
 * Turns an encrypted message envelope into a local attachment draft. The payload is decrypted,
 * parsed as a chat payload, mapped to attachment metadata and reduced to storage preview text. Any
 * failing step makes the whole result null. The decryption function defaults to the native core
 * but can be passed in.
 */
package com.alnemex.android.fast

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.protocol.AlneMexChatPayload

internal object FastReferenceLocalPreviewDecryptor {
    /**
     * Keeps only the draft's preview text, so the result is null whenever no draft can be built.
     */
    fun previewForEnvelope(
        envelope: FastMessageEnvelope,
        privateKeyHex: String,
        decryptCiphertext: (String, String) -> String =
            NativeAlneMexCore::decryptKasiaUtf8Hex,
    ): String? = attachmentDraftForEnvelope(
        envelope = envelope,
        privateKeyHex = privateKeyHex,
        decryptCiphertext = decryptCiphertext,
    )?.previewText

    fun attachmentDraftForEnvelope(
        envelope: FastMessageEnvelope,
        privateKeyHex: String,
        decryptCiphertext: (String, String) -> String =
            NativeAlneMexCore::decryptKasiaUtf8Hex,
    ): FastReferenceLocalAttachmentDraft? {
        val plaintext = FastReferenceAttachmentPayloadDecryptor.decryptPayload(
            envelope = envelope,
            privateKeyHex = privateKeyHex,
            decryptCiphertext = decryptCiphertext,
        ) ?: return null
        return attachmentDraftForPlaintext(plaintext)
    }

    fun attachmentDraftForPlaintext(plaintext: String): FastReferenceLocalAttachmentDraft? {
        // A parse exception becomes null here instead of reaching the caller.
        val parsedPayload = runCatching { AlneMexChatPayload.parse(plaintext) }.getOrNull()
            ?: return null
        val metadata = parsedPayload.toFastAttachmentMetadata() ?: return null
        // The storage helper parses the plaintext again, and blank display text gives null even
        // when metadata exists.
        val previewText = FastReferenceLocalStoragePreview.storageTextForPayload(plaintext)
            ?: return null
        return FastReferenceLocalAttachmentDraft(
            previewText = previewText,
            metadata = metadata,
        )
    }

}
