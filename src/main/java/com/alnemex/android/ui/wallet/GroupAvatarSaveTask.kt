/*
 * Saves a chosen group avatar through the profile store, naming it with a millisecond timestamp so
 * that saves made at different times get distinct names.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri

import com.alnemex.android.profile.AlneMexProfileStore

private suspend fun AlneMexProfileStore.saveGroupAvatar(
  selectedAvatarUri: Uri,
  avatarZoom: Float,
  avatarOffsetX: Float,
  avatarOffsetY: Float,
): String = saveAvatarImageFromUri(
  "group-avatar-${System.currentTimeMillis()}",
  selectedAvatarUri,
  avatarZoom,
  avatarOffsetX,
  avatarOffsetY,
)
