/*
 * Lowercased host plus optional port, compared by data-class equality to match URL origins.
 */
package com.alnemex.android.auth

internal data class AuthReturnOrigin(
    val host: String,
    val port: Int?,
)
