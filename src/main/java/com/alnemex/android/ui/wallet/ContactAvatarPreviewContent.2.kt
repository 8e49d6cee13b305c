package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * Shows the avatar enlarged with the name and a dismiss action. The bitmap may be null; it is
 * passed with the emoji to contactAvatarPreviewImage.
 */
@Composable
private fun contactAvatarPreviewContent(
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
        // Fixed 260dp circle with a faint mint border at 36% alpha.
        Surface(
            modifier = Modifier.size(260.dp),
            shape = CircleShape,
            color = chatChromeInset,
            border = BorderStroke(1.dp, AlneMexMintGlow.copy(alpha = 0.36f))
        ) {
            contactAvatarPreviewImage(localContactAvatarBitmap, cleanContactAvatarEmoji)
        }
        // The name is capped at two lines and ellipsized, so long names never push the dismiss
        // button further down.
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
