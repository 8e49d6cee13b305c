/*
 * Adds a fixed-height empty gap inside a lazy list item, with the height set once by the padding
 * passed to the constructor, so one instance can be invoked for every item that needs the same
 * space.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class GroupComposerTimelineSpacer(
    private val groupComposerTimelinePadding: Dp,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(groupComposerTimelinePadding))
    }
}
