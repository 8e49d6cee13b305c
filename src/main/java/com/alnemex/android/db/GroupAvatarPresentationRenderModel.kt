/*
 * Pairs an avatar row with an optional SqlCompactBitmap for rendering.
 */
package com.alnemex.android.db

data class GroupAvatarPresentationRenderModel(
  val row: GroupAvatarPresentationBlobRow,
  val avatarBitmap: SqlCompactBitmap?,
)
