package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest blocked [ContactRequestKasBalanceState] for observers; offering
 * [ContactRequestKasBalanceState.Funded] is ignored and [clear] resets the state to null.
 */
object ContactRequestKasBalanceBlockInbox {
    private val mutableState: MutableStateFlow<ContactRequestKasBalanceState?> = MutableStateFlow(null)
    val state: StateFlow<ContactRequestKasBalanceState?> = mutableState.asStateFlow()

    fun offer(blockedState: ContactRequestKasBalanceState) {
        // Funded never overwrites a held blocked state; only clear resets it.
        if (blockedState == ContactRequestKasBalanceState.Funded) return
        // The latest offer replaces the previous one. An equal state does not re-emit, because
        // StateFlow drops equal values.
        mutableState.value = blockedState
    }

    fun clear() {
        mutableState.value = null
    }
}
