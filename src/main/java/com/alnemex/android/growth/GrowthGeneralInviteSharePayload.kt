/*
 * Share text and chooser title accepted by sharePayload; MIME type defaults to plain text.
 */
package com.alnemex.android.growth

data class GrowthGeneralInviteSharePayload(
    val text: String,
    val chooserTitle: String,
    val mimeType: String = "text/plain",
)
