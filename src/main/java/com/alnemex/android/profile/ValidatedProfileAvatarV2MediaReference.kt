/*
 * Holds a canonical avatar payload string and its expiry time in epoch milliseconds.
 */
package com.alnemex.android.profile

data class ValidatedProfileAvatarV2MediaReference(
    val canonicalPayload: String,
    val expiresAtMillis: Long,
)
