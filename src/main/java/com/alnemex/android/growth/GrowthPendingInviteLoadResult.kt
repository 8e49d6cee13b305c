/*
 * Three-way load outcome: an invite is present, nothing is stored, or the store is unavailable.
 */
package com.alnemex.android.growth

sealed interface GrowthPendingInviteLoadResult {
    data class Present(val pending: GrowthPendingInvite) : GrowthPendingInviteLoadResult

    data object Absent : GrowthPendingInviteLoadResult

    data object Unavailable : GrowthPendingInviteLoadResult
}
