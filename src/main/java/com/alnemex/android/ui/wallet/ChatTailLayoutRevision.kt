/*
 * Equality covers item count, media token, geometry and composer padding, so a change to any one
 * yields a different revision.
 */
package com.alnemex.android.ui.wallet

data class ChatTailLayoutRevision(
    val lazyItemCount: Int,
    val mediaHandoffToken: ChatMediaHandoffLayoutToken?,
    val mediaGeometry: ChatMediaGeometrySnapshot,
    val composerPaddingPx: Int,
)
