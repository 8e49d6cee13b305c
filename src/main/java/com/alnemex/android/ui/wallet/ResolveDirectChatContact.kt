package com.alnemex.android.ui.wallet
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRepository

import android.content.Context

suspend fun resolveDirectChatContact(
    appContext: Context?,
    rawAddressOrDomain: String,
    alias: String?
): String {
    // A null appContext throws NullPointerException here.
    return createDirectChatContact(
        appContext!!,
        rawAddressOrDomain,
        alias
    )
}

/**
 * Resolves the address or KNS name, stores the contact with its direct conversation and returns
 * the conversation id. A given alias names the contact; otherwise the KNS name does.
 */
internal suspend fun createDirectChatContact(appContext: Context, rawAddressOrDomain: String, alias: String?): String {
    val resolved = resolveContactInput(appContext, rawAddressOrDomain)
    val conversationId = conversationIdForAddress(resolved.address)
    val cleanAlias = alias?.trim()?.takeIf { it.isNotEmpty() }
    ContactRepository(AlneMexDatabaseProvider.get(appContext)).saveAddressOnlyContactAndConversation(
        address = resolved.address,
        conversationId = conversationId,
        alias = cleanAlias,
        displayName = cleanAlias ?: resolved.displayNameHint,
        displayNameSource = when {
            cleanAlias != null -> "manual"
            resolved.displayNameHint != null -> "kns"
            else -> null
        },
        knsDomain = resolved.displayNameHint,
    )
    return conversationId
}
