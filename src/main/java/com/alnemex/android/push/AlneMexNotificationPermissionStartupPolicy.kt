/*
 * Chooses the startup action, requesting permission only when it is required, not granted, not in
 * flight, and not already started.
 */
package com.alnemex.android.push

object AlneMexNotificationPermissionStartupPolicy {
    fun resolve(
        runtimePermissionRequired: Boolean,
        permissionGranted: Boolean,
        requestAlreadyStarted: Boolean,
        requestInFlight: Boolean,
    ): AlneMexNotificationPermissionStartupAction =
        if (!runtimePermissionRequired || permissionGranted) {
            AlneMexNotificationPermissionStartupAction.None
        } else if (requestInFlight) {
            AlneMexNotificationPermissionStartupAction.None
        } else if (!requestAlreadyStarted) {
            AlneMexNotificationPermissionStartupAction.RequestSystemPermission
        } else {
            // A request that started and is no longer in flight is not repeated.
            AlneMexNotificationPermissionStartupAction.None
        }
}
