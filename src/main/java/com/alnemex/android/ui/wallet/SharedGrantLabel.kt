/*
 * Labels a shared access grant button "Aktiv" when it is selected and "Nutzen" otherwise,
 * localized through alnemexText.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.SharedGrantLabel(selected: Boolean) {
    Text(alnemexText(if (selected) "Aktiv" else "Nutzen"))
}
