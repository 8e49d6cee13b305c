/*
 * Callable that removes every copy of one address from a shared selection, writing a new list to
 * the state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal class RemoveMemberSelection(
    private val selectedAddresses: MutableState<List<String>>,
    private val address: String
) : () -> Unit {
    override fun invoke() {
        selectedAddresses.value = selectedAddresses.value.filterNot { it == address }
    }
}
