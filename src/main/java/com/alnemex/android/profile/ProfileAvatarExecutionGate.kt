/*
 * Carries foreground, interaction-idle and integer thermal-status readings together as one
 * immutable value.
 */
package com.alnemex.android.profile

internal data class ProfileAvatarExecutionGate(
    val appForeground: Boolean,
    val interactionIdle: Boolean,
    val thermalStatus: Int,
)
