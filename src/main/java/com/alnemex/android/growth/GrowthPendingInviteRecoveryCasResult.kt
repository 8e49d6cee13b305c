/*
 * Four-valued result of the recovery CAS step; callers must handle every case.
 */
package com.alnemex.android.growth

enum class GrowthPendingInviteRecoveryCasResult {
    Applied,
    Absent,
    Stale,
    Unavailable
}
