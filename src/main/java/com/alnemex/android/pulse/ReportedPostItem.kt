/*
 * Draws the reported-posts section of the curation manager from the shared curation state, and
 * sends removals to the callback supplied at construction.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Report
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "PropertyName")
internal class ReportedPostItem(
    private val state: PulseV2LocalCurationState,
    private val onRemoveReportedPost: (String) -> Unit,
) {
    @Composable
    public fun invoke(item: LazyItemScope) {
        PulseV2ManageCurationSection(
            title = PulseV2Text.localized("Illegale Inhalte melden"),
            icon = Icons.Filled.Report,
            values = state.normalizedReportedPostIds.sorted(),
            onRemove = onRemoveReportedPost,
        )
    }
}
