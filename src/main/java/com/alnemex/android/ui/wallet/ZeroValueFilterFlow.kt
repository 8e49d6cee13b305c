/*
 * Wraps a source Int flow so that its collectors receive only its zero values, via
 * ZeroValueFilterCollector.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ZeroValueFilterFlow(private val source: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ZeroValueFilterCollector(collector))
    }
}
