/*
 * Allows the sensitive mutation only for a Success authentication result.
 */
package com.alnemex.android.security

internal object AlneMexSensitiveActionResultPolicy {
    fun permitsMutation(result: AlneMexNativeAuthenticationResult): Boolean =
        result is AlneMexNativeAuthenticationResult.Success
}
