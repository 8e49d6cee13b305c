/*
 * Holds a single curation state in memory: it starts as the constructor value, each save replaces
 * it, and load returns the latest.
 */
package com.alnemex.android.pulse

class PulseV2InMemoryLocalCurationStore(
    initialState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
) : PulseV2LocalCurationStore {
    private var state: PulseV2LocalCurationState = initialState

    override suspend fun load(): PulseV2LocalCurationState = state

    override suspend fun save(state: PulseV2LocalCurationState) {
        this.state = state
    }
}
