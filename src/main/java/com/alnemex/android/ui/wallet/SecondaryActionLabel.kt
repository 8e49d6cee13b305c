/*
 * Draws the secondary action's title and falls back to alnemexText with a fixed key when the title
 * is null.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

internal class SecondaryActionLabel(private val state: ChatSpecialMessageState) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The RowScope receiver is not used.
        Text(state.secondaryActionTitle ?: alnemexText("Ablehnen"))
    }
}
