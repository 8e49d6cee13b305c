package com.alnemex.android.growth

/**
 * Transport constants for the direct-invite install referrer.
 */
object GrowthDirectInstallReferrerContract {
    const val parameterName: String = "alnemex_direct_invite_v1"
    /**
     * Upper bound on the raw referrer size, 4,096 bytes (4 KiB).
     */
    const val maximumRawReferrerBytes: Int = 4_096
}
