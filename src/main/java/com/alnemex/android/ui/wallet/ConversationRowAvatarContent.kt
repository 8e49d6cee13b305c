/*
 * Fills a conversation row's avatar with a fixed priority: a local bitmap first, then an emoji,
 * then the row's fallback text from chromeState. The Box sets no size or shape of its own, so the
 * caller's container decides the avatar's bounds and clipping.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight

import com.alnemex.android.i18n.alnemexText

@Composable
internal fun ConversationRowAvatarContent(
  localAvatarBitmap: Bitmap?,
  cleanAvatarEmoji: String?,
  avatarContentColor: Color,
  chromeState: ChatListRowChromeState,
) {
  Box(contentAlignment = Alignment.Center) {
    if (localAvatarBitmap != null) {
      // Crop scales the bitmap to cover the whole box and cuts off the overflow, so a non-square
      // photo fills the avatar without empty bands.
      Image(
        bitmap = localAvatarBitmap.asImageBitmap(),
        contentDescription = alnemexText("Profilbild"),
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize(),
      )
    } else if (cleanAvatarEmoji != null) {
      // The emoji and the fallback text use the same style, weight and color, so switching between
      // them changes only the characters shown.
      Text(
        cleanAvatarEmoji,
        color = avatarContentColor,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
      )
    } else {
      Text(
        text = chromeState.avatarText,
        color = avatarContentColor,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}
