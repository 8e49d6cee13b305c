/*
 * Forwards each non-null set to the wrapped collector and silently drops null emissions.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredSetCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<Set<String>?> {
    override suspend fun emit(value: Set<String>?) {
        value?.let { collector.emit(it) }
    }
}
