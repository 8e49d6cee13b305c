/*
 * Draws the save button's content: a small mint progress spinner while isSaving is true, otherwise
 * the filled save icon in the same tint with a localized description.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun SaveEditorIcon(
    isSaving: MutableState<Boolean>,
) {
    // Reading isSaving.value here subscribes this composable, so it switches between spinner and
    // icon as soon as the flag changes.
    when {
        isSaving.value -> CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = ComposerDraftMint,
            strokeWidth = 2.dp,
        )

        else -> Icon(
            imageVector = Icons.Filled.Save,
            contentDescription = alnemexText("Speichern"),
            tint = ComposerDraftMint,
        )
    }
}
