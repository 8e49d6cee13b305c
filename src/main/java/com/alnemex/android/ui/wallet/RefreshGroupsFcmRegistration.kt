/*
 * Passes on the application context rather than the caller's context, so a short-lived screen
 * context is not handed on.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.groups.GroupsFastFeedRuntime

/** Aktualisiert die FCM-Registrierung über den Anwendungskontext. */
suspend fun refreshGroupsFcmRegistration(context: Context) {
    GroupsFastFeedRuntime.refreshFcmRegistration(context.applicationContext)
}
