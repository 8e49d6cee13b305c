package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Routes a contact invite deep link. Pending requests may turn out to be group join links. Other
 * dispositions only reopen the existing route for the invite.
 */
internal suspend fun handleContactInviteDeepLink(
    request: ContactInviteDeepLinkRequest,
    callbacks: ChatsTabCallbacks,
    context: Context,
    state: ChatsTabState,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    contactRequestRepository: ContactRequestRepository,
    contactInviteLinkNotice: MutableState<ContactInviteLinkNotice?>,
    publicContactConsentDispatcher: GrowthPublicContactConsentDispatcher,
    contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    scope: CoroutineScope,
    contactRequestKasBalanceDialogState: MutableState<ContactRequestKasBalanceState?>,
    pendingContactInvite: MutableState<ContactInviteV2?>,
    pendingContactInviteSourceRequestId: MutableState<Long?>,
    showContactInviteDialog: MutableState<Boolean>,
    showContactInviteScannerDialog: MutableState<Boolean>,
    addressOnlyInitialInput: MutableState<String>,
    showAddContactDialog: MutableState<Boolean>
) {
    val rawLink = request.rawInviteLink
    // The request leaves the inbox only once it has been handled; failures keep it there.
    var consumeRequest = false
    try {
        // Any open group is closed first so the invite result (notice, dialog or conversation) is
        // shown from the chat list.
        callbacks.onCloseGroup()
        when (request.disposition) {
            ContactInviteDeepLinkDisposition.Pending -> {
                val groupRoute = resolveInviteLinkDeepLink(rawLink)
                val joinCode = groupRoute?.let(GroupsFastFeedJoinCodeParser::normalizedDeepLinkCode)
                // A route carrying a join code goes to the group inbox. A route without one is
                // tried as a contact invite.
                if (groupRoute != null && joinCode != null) {
                    GroupJoinDeepLinkInbox.offer(groupRoute)
                } else if (groupRoute == null) {
                    contactInviteLinkNotice.value = ContactInviteLinkNotice(
                        title = alnemexText("AlneMex Kontaktlink"),
                        message = alnemexText("Kontaktlink ist ungueltig.")
                    )
                } else {
                    // The resolved route is parsed here, not the raw link. Invites failing the
                    // contact-scan check count as unparsable.
                    val parsedInvite = ContactInviteV2.parseDeepLink(groupRoute)
                        ?.takeIf { it.isValidForContactScan() }
                    // With the flag off, a valid invite shows nothing, yet the request is still
                    // consumed below.
                    if (parsedInvite != null && AlneMexRuntimeBuildConfig.contactInviteV2Enabled) {
                        val claimed = openInviteOrShowNotice(
                            context = context,
                            callbacks = callbacks,
                            publicContactConsentDispatcher = publicContactConsentDispatcher,
                            state = state,
                            invite = parsedInvite,
                            source = "link",
                            durableRequestId = request.requestId,
                            contactInviteLinkNotice = contactInviteLinkNotice,
                            contactRepository = contactRepository,
                            conversationRepository = conversationRepository,
                            contactRequestRepository = contactRequestRepository,
                            contactRequestKasBalanceChecker = contactRequestKasBalanceChecker,
                            scope = scope,
                            contactRequestKasBalanceDialogState = contactRequestKasBalanceDialogState,
                            pendingContactInvite = pendingContactInvite,
                            pendingContactInviteSourceRequestId = pendingContactInviteSourceRequestId,
                            showContactInviteDialog = showContactInviteDialog,
                            showContactInviteScannerDialog = showContactInviteScannerDialog,
                            addressOnlyInitialInput = addressOnlyInitialInput,
                            showAddContactDialog = showAddContactDialog
                        )
                        // Returning before consumeRequest is set leaves the request in the inbox,
                        // because finally then skips consume.
                        if (!claimed) return
                    } else if (parsedInvite == null) {
                        contactInviteLinkNotice.value = ContactInviteLinkNotice(
                            title = alnemexText("AlneMex Kontaktlink"),
                            message = alnemexText("Kontaktlink ist ungueltig.")
                        )
                    }
                }
                consumeRequest = true
            }

            else -> {
                val parsedInvite = ContactInviteV2.parseDeepLink(rawLink)
                    ?.takeIf { it.isValidForContactScan() }
                // Unparsable or invalid links still get a default route state, so the branches
                // below always pick an outcome.
                val existingInviteRoute = parsedInvite?.let {
                    existingInviteRouteState(
                        state = state,
                        contactRepository = contactRepository,
                        conversationRepository = conversationRepository,
                        contactRequestRepository = contactRequestRepository,
                        invite = it
                    )
                } ?: ContactInviteExistingRouteState()
                // An existing conversation wins over a pending outgoing request.
                if (existingInviteRoute.conversationId != null) {
                    callbacks.onSelectConversation(existingInviteRoute.conversationId)
                } else if (existingInviteRoute.hasPendingOutgoingRequest) {
                    Toast.makeText(
                        context,
                        alnemexText("Kontaktanfrage gesendet"),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    contactInviteLinkNotice.value = ContactInviteLinkNotice(
                        title = alnemexText("AlneMex Kontaktlink"),
                        message = alnemexText("Dieser Kontaktlink ist nicht mehr verfuegbar.")
                    )
                }
                consumeRequest = true
            }
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates. consumeRequest is still false, so the
        // request stays for a later run.
        throw cancellation
    } catch (throwable: Throwable) {
        // Any other failure becomes a notice. The request is kept because consumeRequest was never
        // set.
        contactInviteLinkNotice.value = inviteLinkFailureNotice(
            contactRequestKasBalanceDialogState = contactRequestKasBalanceDialogState,
            throwable = throwable
        )
    } finally {
        // Also runs after the early return, which is why consumption hinges on the flag and not on
        // leaving the try.
        if (consumeRequest) {
            ContactInviteDeepLinkInbox.consume(request.requestId)
        }
    }
}
