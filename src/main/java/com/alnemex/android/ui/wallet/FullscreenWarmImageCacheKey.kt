/*
 * Combines media identity and file fingerprint, so any differing field gives a distinct cache key.
 */
package com.alnemex.android.ui.wallet

data class FullscreenWarmImageCacheKey(
    val identity: FullscreenSqlMediaIdentity,
    val file: FullscreenVerifiedFileFingerprint,
)
