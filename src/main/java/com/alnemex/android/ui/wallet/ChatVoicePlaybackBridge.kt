/*
 * A process-wide singleton that forwards voice playback commands to whichever
 * ChatAttachmentController is currently bound. It also relays group attachment states and listened
 * receipts, each to a single observer. Commands are dropped when no controller is bound, and only
 * playVoiceSequence reports this, through its return value. Each observer channel remembers one
 * scope id. Binding replaces the previous observer, and publish or unbind calls act only when
 * their scope id matches, so an older scope can neither receive a newer scope's events nor clear
 * its observer. Unbinding the controller also clears both channels.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

object ChatVoicePlaybackBridge {
    private var controller: ChatAttachmentController? = null
    private var groupAttachmentScopeId: String? = null
    private var groupAttachmentStateObserver: ((Long, AttachmentBubbleState) -> Unit)? = null
    private var groupListenedReceiptScopeId: String? = null
    private var groupListenedReceiptObserver: ((Long) -> Unit)? = null

    fun bind(controller: ChatAttachmentController) {
        this.controller = controller
    }

    fun unbind(controller: ChatAttachmentController) {
        // The identity check stops a controller that has already been replaced from unbinding its
        // successor. When it matches, both observer channels are reset along with it.
        if (this.controller === controller) {
            this.controller = null
            groupAttachmentScopeId = null
            groupAttachmentStateObserver = null
            groupListenedReceiptScopeId = null
            groupListenedReceiptObserver = null
        }
    }

    fun seekVoicePlayback(
        message: MessageEntity,
        fraction: Float,
    ) {
        controller?.seekVoicePlayback(message, fraction)
    }

    fun seekVoiceDraftPlayback(fraction: Float) {
        controller?.seekVoiceDraftPlayback(fraction)
    }

    fun toggleCurrentVoicePlayback() {
        controller?.toggleCurrentVoicePlayback()
    }

    fun playGroupVoiceAttachment(message: MessageEntity) {
        controller?.playGroupVoiceAttachment(message)
    }

    fun playVoiceSequence(
        messages: List<MessageEntity>,
        isGroup: Boolean,
    ): Boolean {
        // Returns false so the caller can tell that no controller was bound and nothing was
        // started.
        val controller = controller ?: return false
        controller.playVoiceSequence(messages, isGroup)
        return true
    }

    fun stopVoicePlaybackIfScope(
        scopeKind: VoicePlaylistScopeKind,
        scopeId: String,
    ) {
        controller?.stopVoicePlaybackIfScope(scopeKind, scopeId)
    }

    fun bindGroupAttachmentState(
        scopeId: String,
        observer: (Long, AttachmentBubbleState) -> Unit,
    ) {
        // Overwrites any earlier binding, so only the most recent scope receives publishes.
        groupAttachmentScopeId = scopeId
        groupAttachmentStateObserver = observer
    }

    fun unbindGroupAttachmentState(scopeId: String) {
        // A stale scope id leaves a newer binding in place.
        if (groupAttachmentScopeId == scopeId) {
            groupAttachmentScopeId = null
            groupAttachmentStateObserver = null
        }
    }

    fun publishGroupAttachmentState(
        scopeId: String,
        messageId: Long,
        state: AttachmentBubbleState,
    ) {
        // Publishes carrying any other scope id are silently dropped.
        if (groupAttachmentScopeId == scopeId) {
            groupAttachmentStateObserver?.invoke(messageId, state)
        }
    }

    fun bindGroupListenedReceipt(
        scopeId: String,
        observer: (Long) -> Unit,
    ) {
        // Works the same way as the attachment-state channel: the latest binder replaces the
        // previous one.
        groupListenedReceiptScopeId = scopeId
        groupListenedReceiptObserver = observer
    }

    fun unbindGroupListenedReceipt(scopeId: String) {
        if (groupListenedReceiptScopeId == scopeId) {
            groupListenedReceiptScopeId = null
            groupListenedReceiptObserver = null
        }
    }

    fun publishGroupListenedReceipt(
        scopeId: String,
        messageId: Long,
    ) {
        if (groupListenedReceiptScopeId == scopeId) {
            groupListenedReceiptObserver?.invoke(messageId)
        }
    }

    fun seekCurrentVoicePlayback(fraction: Float) {
        controller?.seekCurrentVoicePlayback(fraction)
    }

    fun skipCurrentVoicePlayback(deltaMillis: Int) {
        controller?.skipCurrentVoicePlayback(deltaMillis)
    }

    /** The bound controller, for group attachment actions that resolve through it. */
    internal val boundController: ChatAttachmentController?
        get() = controller
}
