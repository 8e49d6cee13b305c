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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexText

/**
 * Shows exactly one avatar form, in fixed priority: the local bitmap, then the emoji, then the
 * brand logo.
 */
private class ContactAvatarPreviewContent(
    private val localContactAvatarBitmap: Bitmap?,
    private val cleanContactAvatarEmoji: String?,
) {
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.Center) {
            val avatarBitmap = localContactAvatarBitmap
            val avatarEmoji = cleanContactAvatarEmoji
            // A bitmap wins even when an emoji is also set.
            if (avatarBitmap != null) {
                // Crop fills the whole box and cuts off the edges of a non-square bitmap instead
                // of leaving empty bands.
                Image(
                    bitmap = avatarBitmap.asImageBitmap(),
                    contentDescription = alnemexText("Profilbild"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (avatarEmoji != null) {
                Text(
                    text = avatarEmoji,
                    style = MaterialTheme.typography.displayLarge,
                    textAlign = TextAlign.Center,
                )
            } else {
                // The logo uses Fit with 46 dp padding, so the whole logo stays visible, inset
                // within the avatar box.
                Image(
                    painter = painterResource(R.drawable.alnemex_brand_logo),
                    contentDescription = alnemexText("AlneMex"),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(46.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
