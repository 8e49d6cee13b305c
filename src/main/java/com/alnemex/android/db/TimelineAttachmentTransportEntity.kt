package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Keyed per source revision, so each revision keeps its own row; downloadUrl is indexed but not
 * unique.
 */
@Entity(
    tableName = "timeline_attachment_transport_objects",
    primaryKeys = ["sourceKind", "sourceId", "sourceRevision"],
    indices = [Index("downloadUrl")]
)
data class TimelineAttachmentTransportEntity(
    val sourceKind: String,
    val sourceId: String,
    val sourceRevision: String,
    val downloadUrl: String?,
    val keyBase64: String?,
    val relayUser: String?,
    val relayPassword: String?,
    val projectedAtMillis: Long
)
