/*
 * Room entity for the contacts table, keyed by the exact address string and indexed on alias;
 * connectionKind defaults to Connected in Kotlin and to "connected" in the column.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "contacts",
    indices = [
        Index(value = ["alias"]),
    ],
)
data class ContactEntity(
    @PrimaryKey val address: String,
    val alias: String?,
    val displayName: String?,
    val displayNameSource: String? = null,
    val knsDomain: String? = null,
    @ColumnInfo(defaultValue = "connected") val connectionKind: ContactConnectionKind = ContactConnectionKind.Connected,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
