/*
 * Shows the start string from the first-run copy as one text label inside a row.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy

internal class GrowthWelcomeStartButtonContent(
    private val copy: ContactGrowthFirstRunCopy,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(copy.firstRunStart)
    }
}
