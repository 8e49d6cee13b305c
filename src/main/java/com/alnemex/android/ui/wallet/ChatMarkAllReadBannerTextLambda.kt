/*
 * Supplies the banner's one-line label as a composable lambda taking a RowScope, choosing between
 * two texts by the isBusy flag fixed when the lambda is constructed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.alnemex.android.i18n.alnemexText

internal class ChatMarkAllReadBannerTextLambda(
    private val isBusy: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
            // One line with an ellipsis keeps a long label from wrapping inside the banner's row.
            Text(
                text = alnemexText(
                    if (isBusy) {
                        "Markiere..."
                    } else {
                        "Alle gelesen"
                    },
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
    }
}
