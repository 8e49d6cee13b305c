/*
 * Lists why native authentication could not run or failed.
 */
package com.alnemex.android.security

internal enum class AlneMexNativeAuthenticationFailure {
    DeviceSecurityMissing,
    TemporarilyUnavailable,
    Busy,
    AuthenticationError,
}
