/*
 * Access states for the app lock; a when over them must cover all three.
 */
package com.alnemex.android.security

enum class AlneMexAppLockAccessState {
    Unlocked,
    Locked,
    Authenticating,
}
