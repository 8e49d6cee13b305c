/*
 * Converts a composer attachment draft and an optional dispatch upload id to and from a versioned
 * JSON manifest string. encode writes the draft fields plus nested wallet and reply objects built
 * by the private helpers. decode reads the same keys back, rejects any other schema tag, and wraps
 * the rebuilt draft and upload id in a ChatComposerAttachmentDraftManifestRecord. Keys written by
 * encode must stay in step with the keys read by decode, because null values drop their key and
 * are then read back with defaults.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import org.json.JSONArray
import org.json.JSONObject

internal object ChatComposerAttachmentDraftManifestCodec {
    /**
     * send_path falls back to the source path when nothing was edited, so the separate edited flag
     * is what lets decode tell the two cases apart. A null reply, voice path, size or upload id
     * removes its key instead of storing JSON null.
     */
    fun encode(draft: ChatComposerAttachmentDraft, dispatchUploadId: String?): String {
        return JSONObject()
            .put("schema", "alnemex-composer-attachment-draft-v1")
            .put("id", draft.id)
            .put("owner_key", draft.ownerKey)
            .put("source_path", draft.sourceFilePath)
            .put("send_path", draft.editedFilePath ?: draft.sourceFilePath)
            .put("mime_type", draft.preparationHint.mimeType)
            .put("file_name", draft.preparationHint.fileName)
            .put("visual_width_px", draft.preparationHint.visualWidthPx)
            .put("visual_height_px", draft.preparationHint.visualHeightPx)
            .put("kind", draft.kind.name)
            .put("display_name", draft.displayName)
            .put("caption", draft.caption)
            .put("wallet", walletToJson(draft.walletProvenance))
            .put("reply", draft.replySnapshot?.let(::replyToJson))
            .put("created_at", draft.createdAtMillis)
            .put("storage_revision", draft.storageRevision)
            .put("edited", draft.editedFilePath != null)
            .put("voice_path", draft.voiceFilePath)
            .put("voice_duration_ms", draft.voiceDurationMillis)
            .put("voice_waveform", JSONArray(draft.voiceWaveformBars))
            .put("dispatch_upload_id", dispatchUploadId)
            .toString()
    }

    fun decode(raw: String): ChatComposerAttachmentDraftManifestRecord {
        val json = JSONObject(raw)
        // A different schema tag fails with IllegalArgumentException, and a missing required key
        // fails in getString, getLong or getBoolean with JSONException.
        require(json.getString("schema") == "alnemex-composer-attachment-draft-v1")
        val id = json.getString("id")
        requireDraftId(id)
        val sourcePath = json.getString("source_path")
        val sendPath = json.getString("send_path")
        val mimeType = json.getString("mime_type")
        val fileName = json.getString("file_name")
        val hasEditedSendPath = json.getBoolean("edited")
        val storedVoicePath = json.optNullableString("voice_path")
        // A missing array gives an empty list, and any entry that is not a number becomes 0.18
        // instead of failing the whole decode.
        val voiceWaveformBars = json.optJSONArray("voice_waveform")?.let { array ->
            (0 until array.length()).map { index -> array.optDouble(index, 0.18).toFloat() }
        }.orEmpty()
        // editedFilePath is restored only when the edited flag is true, so a send_path equal to
        // the source path is not taken as an edit. Absent or non-positive sizes come back as null;
        // for example, a width of 0 becomes null. An unknown kind name makes valueOf throw.
        // Decoded drafts always come back in the Ready phase, whatever phase they had when saved.
        val draft = ChatComposerAttachmentDraft(
            id,
            json.getString("owner_key"),
            "",
            "",
            sourceFilePath = sourcePath,
            editedFilePath = sendPath.takeIf { hasEditedSendPath },
            voiceFilePath = storedVoicePath,
            voiceDurationMillis = json.optInt("voice_duration_ms", 0).coerceAtLeast(0),
            voiceWaveformBars = voiceWaveformBars,
            voicePhase = if (storedVoicePath == null) {
                // No stored voice path gives the None voice phase, and any stored path gives
                // Ready.
                ChatComposerAttachmentVoicePhase.None
            } else {
                ChatComposerAttachmentVoicePhase.Ready
            },
            preparationHint = ChatAttachmentPreparationHint(
                mimeType = mimeType,
                fileName = fileName,
                visualWidthPx = json.optInt("visual_width_px", 0).takeIf { value -> value > 0 },
                visualHeightPx = json.optInt("visual_height_px", 0).takeIf { value -> value > 0 },
            ),
            kind = ChatComposerAttachmentDraftKind.valueOf(json.getString("kind")),
            displayName = json.getString("display_name"),
            caption = alnemexClampChatTextDraft(json.getString("caption")),
            walletProvenance = walletFromJson(json.getJSONObject("wallet")),
            replySnapshot = json.optJSONObject("reply")?.let(::replyFromJson),
            createdAtMillis = json.getLong("created_at"),
            storageRevision = json.optLong("storage_revision", 0L).coerceAtLeast(0L),
            phase = ChatComposerAttachmentDraftPhase.Ready,
        )
        // optString yields an empty string for an absent key, so an absent, empty or blank upload
        // id all become null.
        return ChatComposerAttachmentDraftManifestRecord(
            draft = draft,
            dispatchUploadId = json.optString("dispatch_upload_id").ifBlank { null },
        )
    }

    private fun walletToJson(value: ChatWalletProvenance): JSONObject {
        return JSONObject()
            .put("address", value.address)
            .put("public_key", value.publicKeyHex)
            .put("network", value.network)
            .put("created_at", value.createdAtMillis)
    }

    /**
     * All four keys are required here, and they must match the names written by walletToJson.
     */
    private fun walletFromJson(json: JSONObject): ChatWalletProvenance {
        return ChatWalletProvenance(
            address = json.getString("address"),
            publicKeyHex = json.getString("public_key"),
            network = json.getString("network"),
            createdAtMillis = json.getLong("created_at"),
        )
    }

    private fun replyToJson(value: AlneMexReplyReferenceSnapshot): JSONObject {
        return JSONObject()
            .put("target", value.targetTxId)
            .put("text", value.quotedText)
            .put("kind", value.quotedAttachmentKind)
            .put("name", value.quotedAttachmentName)
            .put("sender", value.quotedSenderAddress)
            .put("created_at", value.quotedCreatedAtMillis)
            .put("duration", value.quotedDurationSeconds)
            .put("thumbnail", value.quotedThumbnailBase64)
    }

    /**
     * Only target is required. The other fields use the optNullable readers, because encode drops
     * any key whose value is null.
     */
    private fun replyFromJson(json: JSONObject): AlneMexReplyReferenceSnapshot {
        return AlneMexReplyReferenceSnapshot(
            targetTxId = json.getString("target"),
            quotedText = json.optNullableString("text"),
            quotedAttachmentKind = json.optNullableString("kind"),
            quotedAttachmentName = json.optNullableString("name"),
            quotedSenderAddress = json.optNullableString("sender"),
            quotedCreatedAtMillis = json.optNullableLong("created_at"),
            quotedDurationSeconds = json.optNullableDouble("duration"),
            quotedThumbnailBase64 = json.optNullableString("thumbnail"),
        )
    }
}
