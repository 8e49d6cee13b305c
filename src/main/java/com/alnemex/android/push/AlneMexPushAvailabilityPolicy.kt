/*
 * Maps an availability observation to Enabled, Unknown or ConfirmedDisabled, letting an undecided
 * runtime permission take precedence over the notification setting.
 */
package com.alnemex.android.push

object AlneMexPushAvailabilityPolicy {
  fun resolve(observation: AlneMexPushAvailabilityObservation): AlneMexPushAvailability {
    // Example: permission required, not granted, prompt evaluated and no request in flight is not
    // unresolved, so it falls through to ConfirmedDisabled.
    val runtimePermissionUnresolved = observation.runtimePermissionRequired &&
      !observation.permissionGranted &&
      (!observation.permissionPromptEvaluated || observation.permissionRequestInFlight)
    return when {
      runtimePermissionUnresolved -> AlneMexPushAvailability.Unknown
      observation.permissionGranted && observation.notificationsEnabled -> AlneMexPushAvailability.Enabled
      !observation.runtimePermissionRequired && observation.notificationsEnabled -> AlneMexPushAvailability.Enabled
      else -> AlneMexPushAvailability.ConfirmedDisabled
    }
  }
}
