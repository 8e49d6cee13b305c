/*
 * Shows the label "Abbrechen" as Text, passed through alnemexText, inside a RowScope such as
 * button content.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

@Composable
fun RowScope.ComposableSingletonsChatListUi10() {
    Text(alnemexText("Abbrechen"))
}
