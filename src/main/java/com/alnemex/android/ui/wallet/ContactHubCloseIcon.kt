/*
 * Draws a filled close (X) icon in white at 86% opacity, announced to accessibility services by
 * the description given to the constructor.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class ContactHubCloseIcon(
    private val closeContentDescription: String
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = closeContentDescription,
            tint = Color.White.copy(alpha = 0.86f)
        )
    }
}
