/*
 * Push route result; a null expected sender marks a legacy direct send.
 */
package com.alnemex.android.chat

internal data class DirectChatIdentityPushRoute(
    val wireRecipientAddress: String,
    val expectedSenderAddress: String?,
)
