/*
 * Calls back with any pending capture target at once, then observes that target on the IO
 * dispatcher every 250 ms and sets reportedCaptureResult to true once the observation stops
 * changing or the polls run out.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun rememberChatCameraCaptureActionPoll(pendingTarget: MutableState<ChatCameraCaptureTarget?>, currentOnCaptureReturned: State<(ChatCameraCaptureTarget) -> Unit>, reportedCaptureResult: MutableState<Boolean?>) {
    pendingTarget.value?.let { currentOnCaptureReturned.value.invoke(it) }
    var lastObservation: ChatCameraCaptureFileObservation? = null
    var stableObservations = 0
    repeat(40) {
        // Ends early if the target is cleared or a result was already reported, so this loop never
        // overwrites an earlier result.
        val target = pendingTarget.value ?: return
        if (reportedCaptureResult.value != null) return
        val observation = withContext(Dispatchers.IO) { observeChatCameraCaptureTarget(target) }
        // A null or changed observation resets the count, so reads A, A, A give 0, 1, 2 and report
        // on the third.
        stableObservations = if (observation != null && observation == lastObservation) stableObservations + 1 else 0
        lastObservation = observation
        // The capture counts as done once the file looked the same on consecutive polls.
        if (stableObservations >= 2) {
            reportedCaptureResult.value = true
            return
        }
        delay(250)
    }
    // After 40 polls, about ten seconds plus IO time, a capture still pending and unreported
    // counts as done anyway.
    if (pendingTarget.value != null && reportedCaptureResult.value == null) {
        reportedCaptureResult.value = true
    }
}
