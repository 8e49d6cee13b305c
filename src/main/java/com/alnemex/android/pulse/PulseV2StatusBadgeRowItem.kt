/*
 * Draws the status string at a list index as a pill-shaped badge, with the text rendered by
 * PulseV2StatusBadgeText.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class PulseV2StatusBadgeRowItem(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val status = items[index]
        // The 100.dp radius is larger than half a small badge's height, and Compose clamps it, so
        // both ends come out fully round.
        Surface(
            shape = RoundedCornerShape(100.dp),
            color = PulseV2SoftPanel,
            content = PulseV2StatusBadgeText(status),
        )
    }
}
