/*
 * Pairs a parsed auth link with its referring package and a sequence id.
 */
package com.alnemex.android.auth

internal data class AlneMexAuthDeepLinkEvent(
    val id: Long,
    val link: AuthLink,
    val referrerPackage: String?,
)
