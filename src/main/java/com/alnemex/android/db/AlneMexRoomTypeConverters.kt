/*
 * Lets Room store ContactConnectionKind as its storageValue string and read it back through
 * fromStorage, which also receives null.
 */
package com.alnemex.android.db

import androidx.room.TypeConverter

class AlneMexRoomTypeConverters {
    @TypeConverter
    fun contactConnectionKindToStorage(value: ContactConnectionKind): String = value.storageValue

    @TypeConverter
    fun contactConnectionKindFromStorage(value: String?): ContactConnectionKind =
        ContactConnectionKind.fromStorage(value)
}
