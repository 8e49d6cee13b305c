package com.alnemex.android.push

/** Raw Android-observable facts used to derive push availability. */
data class AlneMexPushAvailabilityObservation(
    val runtimePermissionRequired: Boolean,
    val permissionGranted: Boolean,
    val notificationsEnabled: Boolean,
    val permissionPromptEvaluated: Boolean,
    val permissionRequestInFlight: Boolean,
)
