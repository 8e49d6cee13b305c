package com.alnemex.android.db

import androidx.sqlite.db.SupportSQLiteDatabase

/** Contacts every installation starts with; seeding keeps rows the user already has. */
internal object AlneMexDefaultContacts {
    val contacts: List<DefaultContact> = emptyList()

    /** Safe to repeat: INSERT OR IGNORE leaves an existing contact with its own alias and name. */
    fun seedSql(db: SupportSQLiteDatabase) {
        val now = System.currentTimeMillis()
        contacts.forEach { contact ->
            db.execSQL(
                "INSERT OR IGNORE INTO contacts (address, displayName, displayNameSource, connectionKind, " +
                    "createdAtMillis, updatedAtMillis) VALUES (?, ?, 'default', 'connected', ?, ?)",
                arrayOf<Any>(contact.address, contact.displayName, now, now),
            )
        }
    }
}
