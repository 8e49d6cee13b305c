/*
 * Defines one Room table row that holds how an owner's profile is presented in a wallet scope: a
 * display name, an emoji, avatar file and revision metadata, and separately tracked KNS avatar
 * data.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per wallet scope, owner and presentation scope. The two indices
 * serve lookups by scope or by presented owner within a wallet. Only updatedAtMillis and
 * knsUpdatedAtMillis are required timestamps; the avatar columns are all nullable.
 */
@Entity(tableName = "profile_presentations", primaryKeys = ["walletScope", "ownerAddress", "presentationScope"], indices = [Index(value = ["walletScope", "presentationScope"]), Index(value = ["walletScope", "presentedOwnerAddress"])])
data class ProfilePresentationEntity(val walletScope: String, val ownerAddress: String, val presentationScope: String, val displayName: String?, val emoji: String?, val fileReferenceJson: String?, val localImagePath: String?, val updatedAtMillis: Long, val avatarAssetId: String?, val presentedOwnerAddress: String, val avatarRevisionCounter: Long?, val avatarRevisionId: String?, val avatarKind: String?, val avatarContentSha256Hex: String?, val avatarMimeType: String?, val avatarSizeBytes: Long?, val avatarWidth: Int?, val avatarHeight: Int?, val avatarEmoji: String?, val avatarKnsName: String?, val avatarKnsUrl: String?, val avatarKnsObservedSha256Hex: String?, val avatarUpdatedAtMillis: Long?, val avatarOwnerSignatureHex: String?, val knsLocalImagePath: String?, val knsAvatarAssetId: String?, val knsAvatarUrl: String?, val knsObservedSha256Hex: String?, val knsUpdatedAtMillis: Long)
