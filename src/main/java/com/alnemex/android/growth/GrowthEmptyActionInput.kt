/*
 * Immutable holder for five boolean flags covering empty-state visibility and growth gates.
 */
package com.alnemex.android.growth

data class GrowthEmptyActionInput(
    val growthEmptyVisible: Boolean,
    val masterEnabled: Boolean,
    val generalShareEnabled: Boolean,
    val directCreateEnabled: Boolean,
    val publicContactEnabled: Boolean
)
