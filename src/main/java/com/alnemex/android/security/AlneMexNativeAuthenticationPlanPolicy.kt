/*
 * Chooses the prompt route and authenticator bits for a purpose and API level; both purposes add
 * the device credential bit.
 */
package com.alnemex.android.security

import android.os.Build

internal object AlneMexNativeAuthenticationPlanPolicy {
    fun resolve(
        sdkInt: Int,
        purpose: AlneMexNativeAuthenticationPurpose,
    ): AlneMexNativeAuthenticationPlan {
        // AppAccess gives 255 or 0x8000 = 33023; SensitiveAction gives 15 or 0x8000 = 32783.
        val authenticators = when (purpose) {
            // Weak biometric.
            AlneMexNativeAuthenticationPurpose.AppAccess -> 255

            // Strong biometric.
            AlneMexNativeAuthenticationPurpose.SensitiveAction -> 15
        } or 0x8000 // Device credential.

        if (sdkInt >= Build.VERSION_CODES.R) {
            return AlneMexNativeAuthenticationPlan(
                route = AlneMexNativeAuthenticationRoute.ModernBiometricPrompt,
                requestedAuthenticators = authenticators,
            )
        }

        // Below API R the same bits are kept, but the purpose alone picks between the two legacy
        // routes.
        return when (purpose) {
            AlneMexNativeAuthenticationPurpose.AppAccess -> AlneMexNativeAuthenticationPlan(
                route = AlneMexNativeAuthenticationRoute.LegacyWeakBiometricWithCredential,
                requestedAuthenticators = authenticators,
            )

            AlneMexNativeAuthenticationPurpose.SensitiveAction -> AlneMexNativeAuthenticationPlan(
                route = AlneMexNativeAuthenticationRoute.LegacyDeviceCredential,
                requestedAuthenticators = authenticators,
            )
        }
    }
}
