package com.alnemex.android.security

/**
 * Selects the biometric strength in AlneMexNativeAuthenticationPlanPolicy; both purposes also allow
 * device credential.
 */
enum class AlneMexNativeAuthenticationPurpose {
    /** Unlocking the app. */
    AppAccess,

    /** Confirming a sensitive action. */
    SensitiveAction,
}
