/*
 * Marks that the user has dragged the pager by setting the flag when a drag starts.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

internal suspend fun observePagerDrag(
    interaction: Interaction,
    pagerUserDragObserved: MutableState<Boolean>,
) {
    // Stop and cancel interactions never reset the flag; once set, it stays true until other code
    // clears it.
    if (interaction is DragInteraction.Start) {
        pagerUserDragObserved.value = true
    }
}
