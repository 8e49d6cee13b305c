/*
 * Holds an HTTPS URL string and an optional browser package name; nothing here checks either
 * value.
 */
package com.alnemex.android.auth

data class AuthExternalReturnRequest(
    val validatedHttpsUrl: String,
    val preferredBrowserPackage: String? = null,
)
