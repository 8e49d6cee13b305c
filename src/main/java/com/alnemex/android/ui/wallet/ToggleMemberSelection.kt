/*
 * Callable that adds or removes one address in a shared selection, depending on the selected flag
 * it was given. It writes a new list so observers see the change.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal class ToggleMemberSelection(
    private val selected: Boolean,
    private val key: String,
    private val ownerKey: String,
    private val selectedAddresses: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val current = selectedAddresses.value
        // The owner cannot be deselected.
        val next = if (selected && key != ownerKey) {
            current.filterNot { it == key }
        } else if (!selected) {
            (current + key).distinct()
        } else {
            current
        }
        selectedAddresses.value = next
    }
}
