/*
 * Shows a contact's avatar enlarged in a circle, with the contact's name and a close button below
 * it. The avatar uses the first source available: a local bitmap, then an emoji, then the app's
 * brand logo. contactAvatarPreviewContent lays out the column and passes the circle's contents to
 * contactAvatarPreviewImage. That function turns a blank emoji into null and hands both sources to
 * ContactAvatarPreviewContent, which makes the choice.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexText
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * A bitmap wins even when an emoji is also present; a null emoji means there is no emoji, so a
 * blank string must arrive here already turned into null.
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
            if (avatarBitmap != null) {
                // Crop scales the photo to fill the whole 260 dp circle, cutting off whatever
                // falls outside it.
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
                // The fallback logo uses Fit with 46 dp padding on each side, so the whole logo
                // stays visible within a 168 dp square in the middle of the 260 dp circle.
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

/**
 * The composable never hides itself; closing happens only through the onDismiss callback wired to
 * the button, and the caller decides what dismissal does.
 */
@Composable
internal fun contactAvatarPreviewContent(
    displayName: String,
    localContactAvatarBitmap: Bitmap?,
    cleanContactAvatarEmoji: String,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle is a fixed 260 dp, and its border uses the mint glow colour at 36 percent
        // opacity.
        Surface(
            modifier = Modifier.size(260.dp),
            shape = CircleShape,
            color = chatChromeInset,
            border = BorderStroke(1.dp, AlneMexMintGlow.copy(alpha = 0.36f))
        ) {
            contactAvatarPreviewImage(localContactAvatarBitmap, cleanContactAvatarEmoji)
        }
        // Long names wrap to at most two lines and then end in an ellipsis.
        Text(
            text = displayName,
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        TextButton(onClick = onDismiss) {
            dismissButtonLabel()
        }
    }

}

private val chatChromeInset = AlneMexGlassInset

/** A blank emoji counts as none, so the logo shows instead of an empty circle. */
@Composable
internal fun contactAvatarPreviewImage(localContactAvatarBitmap: Bitmap?, cleanContactAvatarEmoji: String) {
    // A new ContactAvatarPreviewContent is built on each call and invoked immediately; it holds no
    // state, so nothing carries over between recompositions.
    ContactAvatarPreviewContent(localContactAvatarBitmap, cleanContactAvatarEmoji.ifBlank { null })()
}

@Composable
private fun dismissButtonLabel() {
    Text(alnemexText("Schliessen"))
}
