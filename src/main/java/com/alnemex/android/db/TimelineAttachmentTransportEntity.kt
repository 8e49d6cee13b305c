/*
 * Room table holding an attachment's transport details (download URL, base64 key and relay
 * credentials), keyed by the same sourceKind and sourceId as its timeline presentation row.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * One row per source, replaced when the source moves to a new revision.
 */
@Entity(
    tableName = "timeline_attachment_transports",
    primaryKeys = ["sourceKind", "sourceId"],
    foreignKeys = [
        ForeignKey(
            entity = TimelinePayloadPresentationEntity::class,
            parentColumns = ["sourceKind", "sourceId"],
            childColumns = ["sourceKind", "sourceId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("sourceRevision")]
)
/**
 * Deleting the parent presentation row cascades to this row. sourceRevision is indexed, and every
 * transport field may be null.
 */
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
