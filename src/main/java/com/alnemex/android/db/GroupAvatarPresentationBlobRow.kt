/*
 * A flat row for one group: its name and emoji, plus one avatar revision's state, asset metadata,
 * compact image bytes and size, all nullable except groupId.
 */
package com.alnemex.android.db

data class GroupAvatarPresentationBlobRow(
  val groupId: String,
  val name: String?,
  val avatarEmoji: String?,
  val revisionCounter: Long?,
  val revisionId: String?,
  val revisionKind: String?,
  val state: String?,
  val assetId: String?,
  val contentSha256Hex: String?,
  val compactBytes: ByteArray?,
  val mimeType: String?,
  val width: Int?,
  val height: Int?,
)
