/*
 * Holds an avatar manifest and parses it from JSON, requiring the owner address and update time
 * while normalising the four optional text fields.
 */
package com.alnemex.android.push

import org.json.JSONObject

data class ProfileAvatarManifest(
    val ownerAddress: String,
    val updatedAtMs: ULong,
    val displayName: String?,
    val emoji: String?,
    val fileReferenceJson: String?,
    val thumbnailBase64: String?,
) {
    companion object {
        /**
         * getString and getLong throw JSONException when owner_address or updated_at_ms is absent;
         * for the optional keys, a missing key, JSON null or text that is blank after trimming all
         * yield null.
         */
        fun fromJson(json: JSONObject): ProfileAvatarManifest =
            ProfileAvatarManifest(
                ownerAddress = json.getString("owner_address"),
                updatedAtMs = json.getLong("updated_at_ms").toULong(),
                displayName = if (json.isNull("display_name")) null else json.optString("display_name").trim().ifEmpty { null },
                emoji = if (json.isNull("emoji")) null else json.optString("emoji").trim().ifEmpty { null },
                fileReferenceJson = if (json.isNull("file_reference_json")) null else json.optString("file_reference_json").trim().ifEmpty { null },
                thumbnailBase64 = if (json.isNull("thumbnail_base64")) null else json.optString("thumbnail_base64").trim().ifEmpty { null },
            )
    }
}
