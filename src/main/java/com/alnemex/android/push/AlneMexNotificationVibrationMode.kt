/*
 * Defines the three notification vibration modes. Each mode pairs a label string resource with a
 * summary string resource, and label and summary resolve them through alnemexString on the Context
 * they are given.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.annotation.StringRes
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexString

enum class AlneMexNotificationVibrationMode(
    @param:StringRes private val labelRes: Int,
    @param:StringRes private val summaryRes: Int,
) {
    /**
     * The entries are declared as Off, OutsideOpenChat, Always, so ordinal and entries follow that
     * order.
     */
    Off(
        R.string.common_off,
        R.string.notification_vibration_off_summary,
    ),
    OutsideOpenChat(
        R.string.notification_vibration_outside_open_chat,
        R.string.notification_vibration_outside_open_chat_summary,
    ),
    Always(
        R.string.common_always,
        R.string.notification_vibration_always_summary,
    );

    fun label(context: Context): String = context.alnemexString(labelRes)

    fun summary(context: Context): String = context.alnemexString(summaryRes)
}
