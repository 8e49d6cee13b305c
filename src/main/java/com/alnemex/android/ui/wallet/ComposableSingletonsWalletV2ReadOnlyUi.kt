package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * The auto-mirrored arrow flips in right-to-left layouts; screen readers announce the text from
 * alnemexText.
 */
internal val readOnlyLambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = alnemexText("Zurueck"),
        tint = AlneMexMintGlow,
    )
}
