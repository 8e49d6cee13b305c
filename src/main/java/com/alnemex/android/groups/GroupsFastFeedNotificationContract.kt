/*
 * Holds the notification contract version as one compile-time constant.
 */
package com.alnemex.android.groups

internal object GroupsFastFeedNotificationContract {
    const val currentVersion: Int = 2
}
