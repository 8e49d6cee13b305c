/*
 * Carries a door id and the autoPrompt flag stored by DoorPendingOpenStore.
 */
package com.alnemex.android.door

data class PendingDoorOpenRequest(
    val doorId: String,
    val autoPrompt: Boolean
)
