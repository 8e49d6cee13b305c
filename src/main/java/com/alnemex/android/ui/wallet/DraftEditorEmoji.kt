package com.alnemex.android.ui.wallet

/**
 * Data class, so equality compares every field, including position and scale.
 */
data class DraftEditorEmoji(
    val id: String,
    val pageIndex: Int,
    val value: String,
    val x: Float,
    val y: Float,
    val scale: Float,
    val rotation: Float,
)
