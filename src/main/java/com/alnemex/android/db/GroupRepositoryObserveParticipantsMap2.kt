/*
 * Forwards each emitted participant list downstream after dropping entries whose
 * hasUsableGroupParticipantAddress check fails; an empty result is still emitted.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector

class GroupRepositoryObserveParticipantsMap2(private val unsafeFlow: FlowCollector<List<GroupParticipantEntity>>) : FlowCollector<List<GroupParticipantEntity>> {
    override suspend fun emit(value: List<GroupParticipantEntity>) {
        unsafeFlow.emit(value.filter { it.hasUsableGroupParticipantAddress() })
    }
}
