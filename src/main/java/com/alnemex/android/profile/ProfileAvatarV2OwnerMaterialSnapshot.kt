/*
 * Captures an owner's validated avatar state and, for image avatars, the media binding of the
 * supplied asset, then reduces both to a SHA-256 fingerprint of canonically encoded JSON. Missing
 * state or binding is encoded as JSON null, so absent and present parts always produce distinct
 * inputs.
 */
package com.alnemex.android.profile

import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import org.json.JSONObject

internal data class ProfileAvatarV2OwnerMaterialSnapshot(
    val state: AvatarStateV2?,
    val imageBinding: ProfileAvatarV2MediaBinding?,
) {
    fun fingerprint(): String {
        val encoded = JSONObject()
            .put("state", state?.toJson() ?: JSONObject.NULL)
            .put("image_binding", imageBinding?.let {
                // Binding fields are written under fixed key names; sizeBytes is written under
                // plaintext_bytes.
                JSONObject()
                    .put("content_sha256", it.contentSha256Hex)
                    .put("mime_type", it.mimeType)
                    .put("plaintext_bytes", it.sizeBytes)
                    .put("file_extension", it.fileExtension)
            } ?: JSONObject.NULL)
        return sha256(AlneMexGroupsV2CanonicalJson.encode(encoded))
    }

    companion object {
        fun from(
            state: AvatarStateV2?,
            asset: AlneMexVisualAsset?,
        ): ProfileAvatarV2OwnerMaterialSnapshot {
            // The flag passed to validated is simply whether the incoming state carries an owner
            // signature.
            val validatedState = state?.validated(state.ownerSignatureHex != null)
            // A binding is built only when the validated state is of Image kind and an asset was
            // supplied; otherwise it stays null.
            val binding = validatedState?.takeIf { it.kind == ProfileAvatarKindV2.Image }
                ?.let { asset?.let { visualAsset -> ProfileAvatarV2MediaBinding.from(it, visualAsset) } }
            return ProfileAvatarV2OwnerMaterialSnapshot(validatedState, binding)
        }
    }
}
