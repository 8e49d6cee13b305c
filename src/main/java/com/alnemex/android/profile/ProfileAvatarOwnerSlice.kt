/*
 * Bundles an owner list with a next offset and a completion flag.
 */
package com.alnemex.android.profile

data class ProfileAvatarOwnerSlice(
    val owners: List<String>,
    val nextOffset: Int,
    val complete: Boolean
)
