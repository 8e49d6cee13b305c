/*
 * Snapshot of foreground, interaction-idle and thermal conditions that gate presentation
 * maintenance.
 */
package com.alnemex.android.db

data class PresentationMaintenanceGate(
    val appForeground: Boolean,
    val interactionIdle: Boolean,
    val thermalStatus: Int
)
