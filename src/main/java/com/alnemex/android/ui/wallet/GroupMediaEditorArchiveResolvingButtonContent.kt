/*
 * Lays out the inside of the button whose label points to the composer: a small spinner while
 * resolving, otherwise an add icon, then a 6 dp gap and the localized label. The body ignores its
 * RowScope argument; the caller's Row arranges the children.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

private class GroupMediaEditorArchiveResolvingButtonContent(
    private val isResolving: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only the leading graphic depends on the flag; the gap and label always stay, so the
        // button keeps its text while busy.
        if (isResolving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(Icons.Filled.Add, contentDescription = null)
        }
        Spacer(Modifier.width(6.dp))
        Text(alnemexText("Zum Composer"))
    }
}
