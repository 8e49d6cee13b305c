/*
 * Carries an invite link notice: its text, plus an optional conversation ID, confirm label, and
 * confirm and dismiss callbacks.
 */
package com.alnemex.android.ui.wallet

internal data class ContactInviteLinkNotice(
    val title: String,
    val message: String,
    val conversationId: String? = null,
    val confirmLabel: String? = null,
    val onConfirm: (() -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null,
)
