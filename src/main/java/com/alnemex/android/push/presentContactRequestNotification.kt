/*
 * Shows the contact request notification for a push along with its hinted requests, and records in
 * a shared flag whether the coordinator recognized the push.
 */
package com.alnemex.android.push

import android.content.Context

import kotlin.jvm.internal.Ref

internal suspend fun presentContactRequestNotification(
    appContext: Context,
    payload: AlneMexPushPayload,
    requestHintResult: ContactRequestPushHintIngestResult,
    handledAfterCommit: Ref.BooleanRef,
) {
    // The outcome is awaited first, and only its recognized field is used.
    val notificationOutcome = ContactRequestNotificationCoordinator.presentForPush(
        context = appContext,
        payload = payload,
        hintedRequests = requestHintResult.requests,
    )
    // Once set, the flag stays set.
    handledAfterCommit.element = handledAfterCommit.element || notificationOutcome.recognized
}
