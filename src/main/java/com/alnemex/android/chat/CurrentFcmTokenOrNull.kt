/*
 * Returns the current FCM token from the token runtime, or null.
 */
package com.alnemex.android.chat

import com.alnemex.android.push.AlneMexFcmTokenRuntime

private suspend fun currentFcmTokenOrNull(): String? =
    AlneMexFcmTokenRuntime.currentTokenOrNull()
