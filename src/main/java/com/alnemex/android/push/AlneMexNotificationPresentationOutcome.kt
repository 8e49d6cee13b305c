/*
 * Records whether a notification was shown or suppressed.
 */
package com.alnemex.android.push

enum class AlneMexNotificationPresentationOutcome {
    Shown,
    Suppressed,
}
