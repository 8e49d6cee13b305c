/*
 * Wraps a nullable-set flow so downstream collectors see only non-null sets, with
 * FilteredSetCollector dropping nulls.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilteredSetFlow(
    private val upstream: Flow<Set<String>?>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FilteredSetCollector(collector))
    }
}
