/*
 * Carries the purpose and prompt text for one native authentication request.
 */
package com.alnemex.android.security

internal data class AlneMexNativeAuthenticationRequest(
    val purpose: AlneMexNativeAuthenticationPurpose,
    val title: String,
    val subtitle: String,
)
