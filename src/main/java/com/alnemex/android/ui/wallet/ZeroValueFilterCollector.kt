/*
 * Forwards only emissions equal to zero to the downstream collector and drops every other value.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroValueFilterCollector(private val collector: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value == 0) {
            collector.emit(value)
        }
    }
}
