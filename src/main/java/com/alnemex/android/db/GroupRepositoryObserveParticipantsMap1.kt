/*
 * Wraps a flow of participant lists so each collection goes through
 * GroupRepositoryObserveParticipantsMap2, which drops participants without a usable address.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupRepositoryObserveParticipantsMap1(private val unsafeTransformInlined: Flow<List<GroupParticipantEntity>>) : Flow<List<GroupParticipantEntity>> {
    override suspend fun collect(collector: FlowCollector<List<GroupParticipantEntity>>) {
        unsafeTransformInlined.collect(GroupRepositoryObserveParticipantsMap2(collector))
    }
}
