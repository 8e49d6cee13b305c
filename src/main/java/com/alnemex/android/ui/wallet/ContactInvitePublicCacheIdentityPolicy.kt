/*
 * Compares a cached display name with the current one, after normalizing both with
 * AlneMexProfileDisplayNamePolicy.normalize.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.AlneMexProfileDisplayNamePolicy

object ContactInvitePublicCacheIdentityPolicy {
    fun matches(
        cachedDisplayName: String,
        currentDisplayName: String,
    ): Boolean {
        // If either name normalizes to null, the result is false, so two unusable names never
        // match each other.
        val cached =
            AlneMexProfileDisplayNamePolicy.normalize(cachedDisplayName)
                ?: return false
        val current =
            AlneMexProfileDisplayNamePolicy.normalize(currentDisplayName)
                ?: return false

        return cached == current
    }
}
