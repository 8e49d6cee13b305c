package com.alnemex.android.db

/**
 * One amplitude at position sampleIndex for the source named by kind and ID.
 */
data class TimelineWaveformSampleEntity(
    val sourceKind: String,
    val sourceId: String,
    val sampleIndex: Int,
    val amplitude: Float,
)
