/*
 * Relays each emitted boolean to the profile avatar snapshot runtime as the interaction-active
 * flag for one consumer id, switching it on and off as values arrive.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime

import kotlinx.coroutines.flow.FlowCollector

internal class InteractionCollector(
    private val groupTimelineAvatarConsumerId: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        AlneMexProfileAvatarSnapshotRuntime.setInteractionActive(
            consumerId = groupTimelineAvatarConsumerId,
            active = value,
        )
    }
}
