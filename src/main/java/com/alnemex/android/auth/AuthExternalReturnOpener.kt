package com.alnemex.android.auth

/**
 * Single-method interface, so a lambda can stand in for the Android implementation.
 */
internal fun interface AuthExternalReturnOpener {
    fun open(request: AuthExternalReturnRequest): AuthExternalReturnOpenResult
}
