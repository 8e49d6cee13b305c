/*
 * Publishes curation state as a StateFlow and removes single entries from its five lists. Each
 * removal reads the store, applies one removing method, saves, then publishes. The flow holds an
 * empty state until load runs.
 */
package com.alnemex.android.pulse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseV2ManageCurationController(
    private val curationStore: PulseV2LocalCurationStore = PulseV2InMemoryLocalCurationStore(),
) {
    private val mutableState = MutableStateFlow(PulseV2LocalCurationState())
    val state: StateFlow<PulseV2LocalCurationState> = mutableState.asStateFlow()

    suspend fun load() {
        mutableState.value = curationStore.load()
    }

    suspend fun removeFollowedAuthor(value: String) {
        update { it.removingFollowedAuthorAddress(value) }
    }

    suspend fun removeMutedAuthor(value: String) {
        update { it.removingMutedAuthorAddress(value) }
    }

    suspend fun removePinnedPost(value: String) {
        update { it.removingPinnedPostId(value) }
    }

    suspend fun removeHiddenPost(value: String) {
        update { it.removingHiddenPostId(value) }
    }

    suspend fun removeReportedPost(value: String) {
        update { it.removingReportedPostId(value) }
    }

    // Transforms the stored state, persists it, then publishes it.
    private suspend fun update(transform: (PulseV2LocalCurationState) -> PulseV2LocalCurationState) {
        // This reads the store, not the flow, so an update made before load still starts from
        // stored data. Because it saves before publishing, a save that throws leaves the flow
        // unchanged.
        val updated = transform(curationStore.load())
        curationStore.save(updated)
        mutableState.value = updated
    }
}
