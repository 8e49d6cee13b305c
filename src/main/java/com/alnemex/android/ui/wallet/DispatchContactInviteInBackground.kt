/*
 * Moves contact-invite dispatch onto Dispatchers.IO and returns the resulting conversation id,
 * passing every argument through unchanged.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.ContactInviteV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until dispatch finishes. Any error from claiming or sending reaches the caller
 * unchanged, including the unavailable-link errors.
 */
internal suspend fun dispatchContactInviteInBackground(
    invite: ContactInviteV2,
    alias: String,
    message: String,
    appContext: Context,
    tabState: ChatsTabState,
    contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    scope: CoroutineScope,
    pendingContactInviteSourceRequestId: MutableState<Long?>,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    contactRequestRepository: ContactRequestRepository,
): String =
    withContext(Dispatchers.IO) {
        // Claim completion and release inside dispatchContactInvite switch to NonCancellable, so
        // cancelling this call still finishes the claim bookkeeping.
        dispatchContactInvite(
            invite = invite,
            appContext = appContext,
            alias = alias,
            message = message,
            tabState = tabState,
            contactRequestKasBalanceChecker = contactRequestKasBalanceChecker,
            scope = scope,
            pendingContactInviteSourceRequestId = pendingContactInviteSourceRequestId,
            contactRepository = contactRepository,
            conversationRepository = conversationRepository,
            contactRequestRepository = contactRequestRepository,
        )
    }
