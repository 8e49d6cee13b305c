/*
 * Three authentication outcomes, keeping a cancel by the user apart from a failure.
 */
package com.alnemex.android.security

enum class AlneMexAppLockAuthenticationResult {
    Success,
    Cancelled,
    Failure,
}
