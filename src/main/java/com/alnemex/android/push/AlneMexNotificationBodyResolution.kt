/*
 * Holds either a notification body to show or a suppression signal.
 */
package com.alnemex.android.push

internal sealed interface AlneMexNotificationBodyResolution {
    data class Visible(val body: String) : AlneMexNotificationBodyResolution
    data object Suppressed : AlneMexNotificationBodyResolution
}
