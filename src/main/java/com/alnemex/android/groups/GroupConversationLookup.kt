/*
 * Runs the supplied suspending lookup once and returns its result unchanged, null included.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupConversationEntity

internal suspend fun resolveGroupConversation(
    getConversation: suspend () -> GroupConversationEntity?
): GroupConversationEntity? = getConversation()
