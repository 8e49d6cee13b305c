/*
 * Pairs an avatar row with an optional SqlCompactBitmap for rendering.
 */
package com.alnemex.android.db

data class ProfileAvatarPresentationRenderModel(
    val row: ProfileAvatarPresentationBlobRow,
    val avatarBitmap: SqlCompactBitmap?,
)
