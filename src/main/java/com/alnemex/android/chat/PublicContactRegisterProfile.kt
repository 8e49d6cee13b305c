/*
 * An immutable value for a contact's published profile, in which only bio may be null.
 */
package com.alnemex.android.chat

data class PublicContactRegisterProfile(
    val version: Int,
    val displayName: String,
    val bio: String?,
    val tags: List<String>,
    val isPublic: Boolean,
    val updatedAtMillis: Long
)
