/*
 * Sealed contract for avatar control variants, each exposing a type string plus creation and
 * expiry times in milliseconds.
 */
package com.alnemex.android.profile

sealed interface ProfileAvatarControlV2 {
    val type: String
    val createdAtMillis: Long
    val expiresAtMillis: Long
}
