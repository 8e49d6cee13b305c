/*
 * Groups one contact request, contact and conversation entity as one value.
 */
package com.alnemex.android.db

internal data class AcceptedDeletedPeerPostimage(
    val request: ContactRequestEntity,
    val contact: ContactEntity,
    val conversation: ConversationEntity,
)
