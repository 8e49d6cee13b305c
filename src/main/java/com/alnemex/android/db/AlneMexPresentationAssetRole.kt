/*
 * String constants for presentation asset roles, stored as plain text values.
 */
package com.alnemex.android.db

object AlneMexPresentationAssetRole {
    const val QuoteThumbnail = "quote_thumbnail"
    const val Avatar = "avatar"
    const val Media = "media"
}
