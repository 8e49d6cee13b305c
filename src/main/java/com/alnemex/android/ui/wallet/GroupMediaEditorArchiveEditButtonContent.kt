/*
 * Lays out the inside of an edit button: a small progress spinner while resolving, otherwise an
 * edit icon, then a 6 dp gap and the localized label. The body does not use its RowScope argument;
 * the caller's Row places the three children side by side.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

private class GroupMediaEditorArchiveEditButtonContent(
    private val isResolving: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isResolving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            // No content description is given, so accessibility services rely on the label text
            // that follows.
            Icon(Icons.Filled.Edit, contentDescription = null)
        }
        Spacer(Modifier.width(6.dp))
        Text(alnemexText("Bearbeiten"))
    }
}
