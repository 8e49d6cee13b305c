package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/**
 * This needs a RowScope receiver. The literal is spelled without umlauts and is passed to
 * alnemexText as written.
 */
@Composable
fun RowScope.ComposableSingletonsChatListUi101() {
    Text(alnemexText("Aufraeumen"))
}
