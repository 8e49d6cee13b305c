/*
 * Wraps a flow of contact request lists and filters each emitted list through the repository's
 * visibility rules, using a fixed contactEnabled flag.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleRequestsFlow(
    private val source: Flow<List<ContactRequestEntity>>,
    private val repository: ContactRequestRepository,
    private val contactEnabled: Boolean,
) : Flow<List<ContactRequestEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ContactRequestEntity>>) {
        // Each upstream list yields exactly one downstream emission.
        source.collect { requests ->
            collector.emit(repository.visibleRequests(requests, contactEnabled))
        }
    }
}
