/*
 * Room row binding an optional presentation asset to one owner slot, keyed by owner kind, owner ID
 * and role, with revision, hash, state and timing data.
 */
package com.alnemex.android.db

import androidx.room.Index

import androidx.room.ForeignKey

import androidx.room.Entity

/**
 * Deleting the referenced asset sets assetId to null rather than removing the binding, so the row
 * keeps its revision data without an asset.
 */
@Entity(
    tableName = "presentation_asset_bindings",
    primaryKeys = ["ownerKind", "ownerId", "role"],
    foreignKeys = [
        ForeignKey(
            entity = PresentationAssetEntity::class,
            parentColumns = ["assetId"],
            childColumns = ["assetId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index(value = ["assetId"]), Index(value = ["ownerKind", "revisionCounter"])]
)
/**
 * Because the key is ownerKind, ownerId and role, each owner has one binding per role.
 */
data class PresentationAssetBindingEntity(
    val ownerKind: String,
    val ownerId: String,
    val role: String,
    val assetId: String?,
    val revisionCounter: Long,
    val revisionId: String,
    val revisionKind: String,
    val contentSha256Hex: String?,
    val state: String,
    val sourceUpdatedAtMillis: Long,
    val boundAtMillis: Long,
)
