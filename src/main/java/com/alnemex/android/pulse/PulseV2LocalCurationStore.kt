/*
 * Loads and saves the whole curation state as one value, suspending.
 */
package com.alnemex.android.pulse

interface PulseV2LocalCurationStore {
    suspend fun load(): PulseV2LocalCurationState
    suspend fun save(state: PulseV2LocalCurationState)
}
