/*
 * Carries two recipient groups together: conversation entities as v2Conversations and plain
 * strings as v1Recipients.
 */
package com.alnemex.android.profile

import com.alnemex.android.db.ConversationEntity

data class ProfileAvatarRecipientPartition(
    val v2Conversations: List<ConversationEntity>,
    val v1Recipients: List<String>,
)
