package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.protocol.ContactInviteV2LiveCompletion
import com.alnemex.android.protocol.ContactInviteV2LiveCompletionRegistry

/**
 * Only the candidate's inviteId is used. The consume time is the current wall-clock time in
 * milliseconds.
 */
internal suspend fun awaitContactInviteCompletion(
    appContext: Context,
    walletAddress: String,
    candidate: ContactInviteV2LiveCompletion,
): ContactInviteV2LiveCompletion? = ContactInviteV2LiveCompletionRegistry.consume(
    context = appContext,
    walletAddress = walletAddress,
    inviteId = candidate.inviteId,
    nowMillis = System.currentTimeMillis(),
)
