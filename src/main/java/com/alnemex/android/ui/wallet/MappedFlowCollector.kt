/*
 * Forwards each value to a list collector after casting it to List<*>; a non-list value throws
 * ClassCastException.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.FlowCollector

class MappedFlowCollector<T>(
    private val collector: FlowCollector<List<*>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(value as List<*>)
    }
}
