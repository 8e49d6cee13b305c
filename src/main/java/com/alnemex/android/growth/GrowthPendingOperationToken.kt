/*
 * Records the invite and generation an operation expects to still hold.
 */
package com.alnemex.android.growth

data class GrowthPendingOperationToken(val expected: GrowthPendingInvite, val generation: Long)
