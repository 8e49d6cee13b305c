/*
 * Three preview levels, each holding two string resources: a short label and a summary, resolved
 * through alnemexString. Detailed reuses the shared "on" label and Hidden the "off" label. The
 * store saves these constants by name.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.annotation.StringRes
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexString

enum class AlneMexNotificationPreviewMode(@param:StringRes private val labelRes: Int, @param:StringRes private val summaryRes: Int) {
    Detailed(R.string.common_on, R.string.notification_preview_detailed_summary),
    TypeAndReaction(R.string.notification_preview_type_reaction_only, R.string.notification_preview_type_reaction_summary),
    Hidden(R.string.common_off, R.string.notification_preview_hidden_summary),
    ;

    fun label(context: Context): String = alnemexString(context, labelRes)
    fun summary(context: Context): String = alnemexString(context, summaryRes)
}
