/*
 * String constants for presentation asset owner kinds, stored as plain text.
 */
package com.alnemex.android.db

object AlneMexPresentationAssetOwnerKind {
    const val Timeline = "timeline"
    const val Profile = "profile"
    const val Group = "group"
}
