/*
 * Draws a 52 dp round invite avatar that shows the profile bitmap if there is one, else the
 * trimmed emoji, else the uppercased first letter of the display name, with "K" when the name is
 * missing or blank.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import java.util.Locale

@Composable
fun GrowthDirectInviteAvatar(
  ui: GrowthDirectInviteAvatarUi?,
  modifier: Modifier = Modifier,
) {
  val image = ui?.sqlBitmap?.bitmap
  // A whitespace-only emoji counts as none, so the avatar falls through to the letter.
  val emoji = ui?.emoji?.trim()?.takeIf { it.isNotEmpty() }
  // Trimming before firstOrNull makes a blank name give null and so "K"; Locale.ROOT keeps the
  // uppercasing the same on every device locale.
  val fallback = ui?.displayName?.trim()?.firstOrNull()?.uppercase(Locale.ROOT) ?: "K"
  Surface(
    modifier = modifier.size(52.dp),
    shape = CircleShape,
    color = Color.White.copy(alpha = 0.10f),
  ) {
    Box(contentAlignment = Alignment.Center) {
      // Branch order sets priority: a bitmap hides any emoji, and an emoji hides the letter.
      when {
        image != null -> {
          // Crop fills the whole circle, trimming the edges of a non-square bitmap rather than
          // leaving gaps.
          Image(
            bitmap = image.asImageBitmap(),
            contentDescription = alnemexText("Profilbild"),
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
          )
        }
        emoji != null -> Text(emoji, style = MaterialTheme.typography.titleLarge)
        else -> Text(
          fallback,
          color = Color.White,
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}
