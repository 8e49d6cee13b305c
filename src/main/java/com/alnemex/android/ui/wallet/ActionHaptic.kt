package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

/** The general action haptic, as the language picker's rows give it. */
internal fun performActionHaptic(context: Context) {
    AlneMexActionHaptics.perform(
        context = context.applicationContext,
        channel = AlneMexHapticFeedbackChannel.General,
    )
}
