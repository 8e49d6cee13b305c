/*
 * Stores one amplitude per sample index for a timeline payload, so each source holds at most one
 * value per position.
 */
package com.alnemex.android.db

import androidx.room.Index

import androidx.room.ForeignKey

import androidx.room.Entity

/**
 * Samples are deleted with their parent presentation row.
 */
@Entity(
    tableName = "timeline_waveform_samples",
    primaryKeys = ["sourceKind", "sourceId", "sampleIndex"],
    foreignKeys = [
        ForeignKey(
            entity = TimelinePayloadPresentationEntity::class,
            parentColumns = ["sourceKind", "sourceId"],
            childColumns = ["sourceKind", "sourceId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["sourceKind", "sourceId"])]
)
data class TimelineWaveformSampleEntity(
    val sourceKind: String,
    val sourceId: String,
    val sampleIndex: Int,
    val amplitude: Float,
)
