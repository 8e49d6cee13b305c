/*
 * Derives the storage identity of an image avatar (hash, MIME type, size and file extension) from
 * an AvatarStateV2, returning null instead of throwing when any check fails. The two-argument from
 * builds on the one-argument form and also requires a visual asset to agree on hash, MIME type,
 * size and dimensions.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2MediaBinding(
    val contentSha256Hex: String,
    val mimeType: String,
    val sizeBytes: Long,
    val fileExtension: String,
) {
    companion object {
        fun from(state: AvatarStateV2): ProfileAvatarV2MediaBinding? {
            // Passes whether an owner signature is present; any exception from validation becomes
            // null.
            val validated = runCatching { state.validated(state.ownerSignatureHex != null) }.getOrNull() ?: return null
            if (validated.kind != ProfileAvatarKindV2.Image) return null
            val hash = validated.contentSha256Hex ?: return null
            val mimeType = validated.mimeType ?: return null
            val sizeBytes = validated.sizeBytes ?: return null
            // Only JPEG and PNG get an extension; any other MIME type yields no binding.
            val extension = when (mimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                else -> return null
            }
            return ProfileAvatarV2MediaBinding(hash, mimeType, sizeBytes, extension)
        }

        fun from(state: AvatarStateV2, asset: AlneMexVisualAsset): ProfileAvatarV2MediaBinding? {
            val binding = from(state) ?: return null
            if (binding.contentSha256Hex != asset.sha256Hex ||
                binding.mimeType != asset.mimeType ||
                binding.sizeBytes != asset.sizeBytes ||
                state.width != asset.width ||
                state.height != asset.height
            ) {
                return null
            }
            return binding
        }
    }
}
