/*
 * Draws a back-arrow icon tinted AlneMexMintGlow; the auto-mirrored arrow flips direction in
 * right-to-left layouts.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.alnemex.android.ui.theme.AlneMexMintGlow

private class ContactHubBackIcon(
    private val backContentDescription: String
) {
    /**
     * Calling an instance like a function puts the icon into the caller's composition.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = backContentDescription,
            tint = AlneMexMintGlow
        )
    }
}
