/*
 * Header texts for a chat conversation; each nullable line is null when nothing applies.
 */
package com.alnemex.android.ui.wallet

data class ChatConversationHeaderState(
    val title: String,
    val addressLine: String,
    val balanceLine: String?,
    val activityLine: String?,
    val diagnosticsLine: String?,
    val contactStatusLine: String? = null,
)
