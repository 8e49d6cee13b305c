/*
 * The only reason an app lock authentication can be requested for: app access.
 */
package com.alnemex.android.security

enum class AlneMexAppLockAuthenticationReason {
    AppAccess,
}
