/*
 * Holds four nullable avatar sources plus a required fallback label and sender id.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

internal data class VoiceMessageAvatarModel(
    val imagePath: String?,
    val avatarUrl: String?,
    val emoji: String?,
    val sqlBitmap: SqlCompactBitmap?,
    val fallbackLabel: String,
    val senderStableId: String,
)
