package com.alnemex.android.security

/** How the app lock privacy overlay is shown over the host content. */
internal data class AlneMexAppLockPresentation(
    val privacyOverlayVisible: Boolean,
    val blocksInteraction: Boolean,
    /** Whether the root content stays mounted beneath the overlay. */
    val rootContentRetention: AlneMexRootContentRetention = AlneMexRootContentRetention.KeepMounted,
)
