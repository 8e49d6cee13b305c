/*
 * Holds a file name, MIME type and raw bytes for an avatar upload.
 */
package com.alnemex.android.profile

data class LegacyProfileAvatarUpload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
