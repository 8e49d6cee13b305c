/*
 * Defines the three vibration strengths, each pairing a label string resource with a LongArray
 * timing pattern.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.annotation.StringRes
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexString

enum class AlneMexNotificationVibrationStrength(
    @param:StringRes private val labelRes: Int,
    val pattern: LongArray,
) {
    /**
     * Light has two values and Medium and Strong have four; each pattern starts with 0.
     */
    Light(
        R.string.common_light,
        longArrayOf(0L, 34L),
    ),
    Medium(
        R.string.common_medium,
        longArrayOf(0L, 48L, 42L, 48L),
    ),
    Strong(
        R.string.common_strong,
        longArrayOf(0L, 82L, 48L, 82L),
    );

    fun label(context: Context): String = context.alnemexString(labelRes)
}
