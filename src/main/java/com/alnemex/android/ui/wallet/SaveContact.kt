/*
 * Saves an address-only contact together with its conversation. It then asks the compatibility
 * probe sender to repair the connection to that peer and returns that call's Boolean.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.chat.ModernCompatibilityProbeSender
import com.alnemex.android.db.ContactRepository

internal suspend fun saveContact(
    contactRepository: ContactRepository,
    cleanContactAddress: String,
    conversationId: String,
    displayName: String,
    normalizedContactAlias: String?,
    resolvedContactAddress: ResolvedManualContactAddress,
    context: Context,
): Boolean {
    contactRepository.saveAddressOnlyContactAndConversation(
        address = cleanContactAddress,
        conversationId = conversationId,
        displayName = displayName,
        displayNameSource = when {
            normalizedContactAlias != null -> "manual"
            resolvedContactAddress.displayNameHint != null -> "kns"
            else -> null
        },
        knsDomain = resolvedContactAddress.displayNameHint,
    )
    // The repair runs only after the save returns, so a throw from the save skips it.
    return ModernCompatibilityProbeSender.repairConnection(
        context = context.applicationContext,
        peerAddress = cleanContactAddress,
        conversationId = conversationId,
        displayName = displayName,
        reason = "address_only_saved",
    )
}
