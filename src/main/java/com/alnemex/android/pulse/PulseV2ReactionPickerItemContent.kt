/*
 * Renders one button in a lazy list of reactions by looking up the reaction at the given index;
 * clicking it passes that reaction to onToggle.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PulseV2ReactionPickerItemContent(
    private val items: List<PulseV2Reaction>,
    private val onToggle: (PulseV2Reaction) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val reaction = items[index]
        Button(
            onClick = remember(onToggle, reaction) { { onToggle(reaction) } },
            modifier = Modifier.width(64.dp),
            colors = pulseV2PrimaryButtonColors(),
            content = { PulseV2ReactionPickerButtonContent(reaction) },
        )
    }
}
