/*
 * Shows the label for the stats refresh button by choosing one of two texts from isRefreshingStats
 * and passing it through alnemexText. Reading .value makes the label recompose whenever the flag
 * changes.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.RefreshStatsButtonLabel(
    isRefreshingStats: MutableState<Boolean>,
) {
    Text(
        alnemexText(
            if (isRefreshingStats.value) {
                "Aktualisiere..."
            } else {
                "Status aktualisieren"
            },
        ),
    )
}
