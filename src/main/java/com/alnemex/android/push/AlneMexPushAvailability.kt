/*
 * Push availability states; only ConfirmedDisabled turns the no-push fallback on.
 */
package com.alnemex.android.push

enum class AlneMexPushAvailability {
    Enabled,
    ConfirmedDisabled,
    Unknown;

    val noPushFallbackActive: Boolean
        get() = this == ConfirmedDisabled
}
