/*
 * Splits presentation bitmaps into two families: media and avatar.
 */
package com.alnemex.android.db

enum class SqlPresentationBitmapFamily {
    Media,
    Avatar,
}
