/*
 * Runs the supplied accept action and returns its enqueued action.
 */
package com.alnemex.android.chat

internal suspend fun enqueueInvite(acceptPinned: suspend () -> EnqueuedGroupAction): EnqueuedGroupAction =
    acceptPinned()
