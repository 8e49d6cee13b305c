package com.alnemex.android.security

/**
 * Public, unlike AlneMexNativeAuthenticationFailure, which repeats its two non-Available cases.
 */
enum class AlneMexNativeAuthenticationAvailability {
    Available,
    DeviceSecurityMissing,
    TemporarilyUnavailable,
}
