/*
 * Gives the reload control's text: a loading label while isLoading is true, otherwise the reload
 * label.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.PublicContactRegisterOwnProfileEditorRefreshLabel(isLoading: Boolean) {
    Text(if (isLoading) alnemexText("Laedt...") else alnemexText("Neu laden"))
}
