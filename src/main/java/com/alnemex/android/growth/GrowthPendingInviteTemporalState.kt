/*
 * Clock-policy verdict for a pending invite; the store keeps only Valid.
 */
package com.alnemex.android.growth

enum class GrowthPendingInviteTemporalState {
    Valid,
    Expired,
    FutureOrInvalid,
}
