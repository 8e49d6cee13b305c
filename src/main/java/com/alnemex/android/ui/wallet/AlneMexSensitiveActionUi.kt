/*
 * Declares a static composition local for the protected sensitive-action request, which reads as
 * null unless a provider supplies one.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAlneMexProtectedSensitiveActionRequest: ProvidableCompositionLocal<AlneMexProtectedSensitiveActionRequest?> =
    staticCompositionLocalOf<AlneMexProtectedSensitiveActionRequest?> { null }
