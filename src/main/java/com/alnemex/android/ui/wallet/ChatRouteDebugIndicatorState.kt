package com.alnemex.android.ui.wallet

/**
 * Carries whether a route problem exists, its optional side label, and a description string.
 */
data class ChatRouteDebugIndicatorState(
    val hasProblem: Boolean,
    val problemSideLabel: String?,
    val contentDescription: String,
)
