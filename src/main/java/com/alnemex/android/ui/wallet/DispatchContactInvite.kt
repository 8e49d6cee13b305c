/*
 * Sends a contact request for an invite and guards it with a deep-link claim when the invite came
 * from a pending source request. The claim is taken from ContactInviteDeepLinkInbox before sending
 * and passed to sendContactInviteRequest. It is then completed on success or released on failure.
 * If the invite was already handled, the result comes from existing contacts, conversations and
 * requests, and no second request is sent.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun dispatchContactInvite(
    invite: ContactInviteV2,
    appContext: Context,
    alias: String,
    message: String,
    tabState: ChatsTabState,
    contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    scope: CoroutineScope,
    pendingContactInviteSourceRequestId: MutableState<Long?>,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    contactRequestRepository: ContactRequestRepository,
): String {
    // Read once. Null means the invite did not arrive through a tracked request, so no claim is
    // taken and sending goes ahead unguarded.
    val pendingSourceRequestId = pendingContactInviteSourceRequestId.value
    val deepLinkClaim = pendingSourceRequestId?.let { sourceRequestId ->
        when (
            val result = ContactInviteDeepLinkInbox.claimForDispatch(
                requestId = sourceRequestId,
                inviteId = invite.inviteId,
            )
        ) {
            is ContactInviteDispatchClaimResult.Acquired -> result.claim
            // Another dispatch already took this invite, so an existing route is returned instead
            // of sending again.
            ContactInviteDispatchClaimResult.AlreadyHandled -> {
                val existingRoute = existingInviteRouteState(
                    state = tabState,
                    contactRepository = contactRepository,
                    conversationRepository = conversationRepository,
                    contactRequestRepository = contactRequestRepository,
                    invite = invite,
                )
                existingRoute.conversationId?.let { return it }
                // This id is used only when a pending outgoing request exists without a
                // conversation. Trimming and lowercasing with Locale.US map " Ab " and "ab" to the
                // same id.
                val conversationId = conversationIdForAddress(invite.ownerAddress.trim().lowercase(Locale.US))
                return conversationId.takeIf { existingRoute.hasPendingOutgoingRequest }
                    ?: error(alnemexText("Dieser Kontaktlink ist nicht mehr verfuegbar."))
            }
            ContactInviteDispatchClaimResult.Unavailable -> error(alnemexText("Kontaktlink konnte nicht geladen werden."))
        }
    }
    try {
        val conversationId = sendContactInviteRequest(
            appContext = appContext,
            invite = invite,
            alias = alias,
            message = message,
            wallet = tabState.wallet,
            contactRequestKasBalanceChecker = contactRequestKasBalanceChecker,
            scope = scope,
            deepLinkClaim = deepLinkClaim,
        )
        // Claim bookkeeping has to finish even if the caller gets cancelled.
        deepLinkClaim?.let { withContext(NonCancellable + Dispatchers.IO) { completeContactInviteClaim(it) } }
        return conversationId
    } catch (dispatchError: Throwable) {
        // Because the catch takes any Throwable, cancellation also releases the claim so a later
        // attempt can acquire it, and the original error is then rethrown.
        deepLinkClaim?.let { withContext(NonCancellable + Dispatchers.IO) { releaseContactInviteClaim(it) } }
        throw dispatchError
    }
}
