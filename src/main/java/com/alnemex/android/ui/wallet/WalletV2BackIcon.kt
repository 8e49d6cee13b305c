package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText

/** The back arrow of the wallet v2 screens' top rows. */
@Composable
internal fun walletV2BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = alnemexText("Zurueck"), tint = Color.White)
}
