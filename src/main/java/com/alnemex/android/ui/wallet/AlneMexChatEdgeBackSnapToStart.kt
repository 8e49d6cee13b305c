/*
 * Puts the edge-back animatable at offset zero at once, without animating.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapEdgeBackOffsetToStart(
    animatedOffsetXPx: Animatable<Float, AnimationVector1D>
) {
    animatedOffsetXPx.snapTo(0f)
}
