/*
 * Pairs a required secure-window flag with a nullable recents screenshot flag.
 */
package com.alnemex.android

data class AlneMexWindowPrivacyPolicy(
    val recentsScreenshotEnabled: Boolean?,
    val secureWindow: Boolean
)
