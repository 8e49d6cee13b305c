/*
 * Chooses the save control's text. Publishing in progress wins, then a public profile gets the
 * make-discoverable label, and otherwise it reads plain save.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.PublicContactRegisterOwnProfileEditorSaveLabel(isPublishing: Boolean, isPublic: Boolean) {
    Text(
        when {
            isPublishing -> alnemexText("Speichere...")
            isPublic -> alnemexText("Auffindbar machen")
            else -> alnemexText("Speichern")
        }
    )
}
