/*
 * Limits live-completion behaviour to invites in Live mode: only these register a presenter or
 * await completion, and an established contact is completed only when the live registry is active
 * and acceptance is kept.
 */
package com.alnemex.android.protocol

object ContactInviteV2LiveCompletionPolicy {
    fun shouldRegisterPresenter(inviteMode: ContactInviteV2Mode): Boolean {
        return inviteMode == ContactInviteV2Mode.Live
    }

    fun presenterAwaitsCompletion(invite: ContactInviteV2): Boolean {
        return invite.mode == ContactInviteV2Mode.Live
    }

    fun shouldCompleteEstablishedContact(
        inviteMode: ContactInviteV2Mode,
        liveRegistryActive: Boolean,
        keepAccepted: Boolean,
    ): Boolean {
        return inviteMode == ContactInviteV2Mode.Live &&
            liveRegistryActive &&
            keepAccepted
    }
}
