/*
 * Single-method contract, usable as a lambda, reporting denial with a message or authorization.
 */
package com.alnemex.android.ui.wallet

fun interface AlneMexProtectedSensitiveActionRequest {
    fun request(
        title: String,
        subtitle: String,
        onDenied: (String) -> Unit,
        onAuthorized: () -> Unit
    )
}
