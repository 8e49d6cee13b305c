package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/**
 * This needs a RowScope receiver. The label goes through alnemexText rather than being shown raw.
 */
@Composable
fun RowScope.ComposableSingletonsChatListUi100() {
    Text(alnemexText("Kamera freigeben"))
}
