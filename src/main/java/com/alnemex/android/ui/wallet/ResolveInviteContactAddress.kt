package com.alnemex.android.ui.wallet

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves resolveInviteContact onto Dispatchers.IO, whatever dispatcher the caller runs on.
 */
internal suspend fun resolveInviteContactAddress(appContext: Context, address: String, name: String): String =
    withContext(Dispatchers.IO) {
        resolveInviteContact(appContext, address, name)
    }

/** Stores the invite's owner as a contact under the invite's name and returns its conversation id. */
internal suspend fun resolveInviteContact(appContext: Context, address: String, name: String): String =
    createDirectChatContact(appContext, address, name)
