package com.alnemex.android.security

/**
 * Entry point for authenticating sensitive local actions.
 */
internal interface AlneMexSensitiveActionAuthorizer {
    /**
     * The result arrives asynchronously through onResult, not as a return value.
     */
    fun authenticate(
        title: String,
        subtitle: String,
        onResult: (AlneMexNativeAuthenticationResult) -> Unit,
    )
}
