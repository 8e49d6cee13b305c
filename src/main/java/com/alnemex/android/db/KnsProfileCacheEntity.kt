package com.alnemex.android.db

/**
 * Only address and fetchedAtMillis are required; every profile field may be null.
 */
data class KnsProfileCacheEntity(
    val address: String,
    val primaryDomain: String?,
    val primaryInscriptionId: String?,
    val profileAvatarUrl: String?,
    val profileBio: String?,
    val redirectUrl: String?,
    val x: String?,
    val website: String?,
    val telegram: String?,
    val discord: String?,
    val contactEmail: String?,
    val bannerUrl: String?,
    val github: String?,
    val fetchedAtMillis: Long
)
