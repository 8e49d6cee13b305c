/*
 * Draws a group avatar centered in a box, choosing one of four contents in a fixed priority: the
 * bundled brand logo for the public group, then a supplied bitmap, then a text label, then an
 * initial taken from the title. The when-branches are tested top to bottom, so the public group
 * shows the logo even when a bitmap or label is also passed.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

@Composable
internal fun GroupConversationHeaderAvatar(
    isPublicAlneMexGroup: Boolean,
    avatarBitmap: Bitmap?,
    avatarLabel: String?,
    groupTitle: String,
) {
    Box(
        contentAlignment = Alignment.Center,
    ) {
        when {
            isPublicAlneMexGroup -> {
                // Fit with 7 dp padding keeps the whole logo visible inside the box instead of
                // cropping it.
                Image(
                    painter = painterResource(R.drawable.alnemex_brand_logo),
                    contentDescription = alnemexText("Gruppenbild"),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(7.dp),
                )
            }
            avatarBitmap != null -> {
                // Crop fills the whole box and trims any overflow, unlike the padded logo above.
                Image(
                    bitmap = avatarBitmap.asImageBitmap(),
                    contentDescription = alnemexText("Gruppenbild"),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // A blank label, such as only spaces, counts as missing and falls through to the
            // initial.
            !avatarLabel.isNullOrBlank() -> {
                Text(avatarLabel, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            }
            else -> {
                // For example, the title "  alpha" trims to "alpha" and shows "A". An empty or
                // all-whitespace title has no first character, so it shows "#".
                Text(
                    text = groupTitle.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "#",
                    color = AlneMexMintGlow,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
