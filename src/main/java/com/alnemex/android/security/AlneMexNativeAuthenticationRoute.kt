/*
 * Lists the three ways a native authentication request can be carried out.
 */
package com.alnemex.android.security

internal enum class AlneMexNativeAuthenticationRoute {
    ModernBiometricPrompt,
    LegacyWeakBiometricWithCredential,
    LegacyDeviceCredential,
}
