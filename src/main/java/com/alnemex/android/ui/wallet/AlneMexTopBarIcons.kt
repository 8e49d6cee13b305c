package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText

/** Back arrow of the screens' top bars. */
@Composable
internal fun AlneMexTopBarBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = alnemexText("Zurück"), tint = Color.White)
}

/** Text of a dialog's dismiss button. */
@Composable
internal fun AlneMexDismissButtonLabel() {
    Text(alnemexText("Schließen"))
}
