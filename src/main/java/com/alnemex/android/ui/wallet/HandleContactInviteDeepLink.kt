/*
 * Turns a contact invite deep link taken from the inbox into one UI action: a group join hand-off,
 * an opened chat, a toast, a consent dialog or a notice. handleContactInviteDeepLink first closes
 * any open group and then branches on the request's disposition. For pending links it resolves the
 * raw link off the main thread before trying it as a group route or as a contact invite. Contact
 * invites go through openInviteOrShowNotice, which checks existing routes and expiry before
 * handing the invite to the public consent dispatcher. Results reach the screen only through the
 * passed MutableState holders and callbacks, and the inbox entry is consumed only after a branch
 * finishes.
 */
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
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.ContactInviteV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Every dialog flag and holder comes from the caller, so this handler and the chats tab share one
 * set of Compose state; the handler only assigns these holders and never reads them.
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
        // Runs before the disposition is checked, so it also happens for links that later prove
        // invalid.
        callbacks.onCloseGroup()
        when (request.disposition) {
            ContactInviteDeepLinkDisposition.Pending -> {
                // The resolved route, not the raw link, feeds both the join-code check and the
                // contact invite parse below; null means the link stood for no deep link.
                val groupRoute = resolveInviteLinkDeepLink(rawLink)
                val joinCode = groupRoute?.let(GroupsFastFeedJoinCodeParser::normalizedDeepLinkCode)
                // A route that yields a normalized join code is treated as a group link and goes
                // to the group join inbox; a route without one is tried as a contact invite
                // instead.
                if (groupRoute != null && joinCode != null) {
                    GroupJoinDeepLinkInbox.offer(groupRoute)
                } else if (groupRoute == null) {
                    contactInviteLinkNotice.value = ContactInviteLinkNotice(
                        title = alnemexText("AlneMex Kontaktlink"),
                        message = alnemexText("Kontaktlink ist ungueltig.")
                    )
                } else {
                    val parsedInvite = ContactInviteV2.parseDeepLink(groupRoute)
                        ?.takeIf { it.isValidForContactScan() }
                    // An invite that parses while contactInviteV2Enabled is off gets neither a
                    // dialog nor a notice, yet the request is still consumed below.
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
                        // False means the invite is only previewed; returning from inside try
                        // still runs finally, but with consumeRequest false, so the link stays in
                        // the inbox for the dialog.
                        if (!claimed) return
                    } else if (parsedInvite == null) {
                        contactInviteLinkNotice.value = ContactInviteLinkNotice(
                            title = alnemexText("AlneMex Kontaktlink"),
                            message = alnemexText("Kontaktlink ist ungueltig.")
                        )
                    }
                }
                // Set only after the branch's work completes, so any exception thrown above leaves
                // the request in the inbox.
                consumeRequest = true
            }

            else -> {
                // Other dispositions parse the raw link without resolving it and use it only to
                // find an existing chat or request, never to send a new one.
                val parsedInvite = ContactInviteV2.parseDeepLink(rawLink)
                    ?.takeIf { it.isValidForContactScan() }
                // An invite that does not parse or fails isValidForContactScan skips the
                // repository lookup and uses a default-constructed route state.
                val existingInviteRoute = parsedInvite?.let {
                    existingInviteRouteState(
                        state = state,
                        contactRepository = contactRepository,
                        conversationRepository = conversationRepository,
                        contactRequestRepository = contactRequestRepository,
                        invite = it
                    )
                } ?: ContactInviteExistingRouteState()
                // An existing conversation takes precedence over a pending outgoing request; only
                // when neither is found is the link reported as no longer available.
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
        // Cancellation is rethrown ahead of the generic catch, so the coroutine ends as cancelled
        // instead of showing a failure notice, and the request is not consumed.
        throw cancellation
    } catch (throwable: Throwable) {
        // This may assign null and clear a notice that is showing; that happens when the failure
        // was a blocked KAS balance and the balance dialog opens instead.
        contactInviteLinkNotice.value = inviteLinkFailureNotice(
            contactRequestKasBalanceDialogState = contactRequestKasBalanceDialogState,
            throwable = throwable
        )
    } finally {
        if (consumeRequest) {
            // Placed in finally so that every path out of try, the early return included, reaches
            // this single check.
            ContactInviteDeepLinkInbox.consume(request.requestId)
        }
    }
}

/** Resolves a share link to the deep link it stands for, off the main thread; null when it is none. */
internal suspend fun resolveInviteLinkDeepLink(rawLink: String): String? =
    withContext(Dispatchers.IO) { resolveDeepLinkForInbox(rawLink) }

/**
 * A blocked KAS balance opens the balance dialog and gives no notice; any other failure is told
 * as a link notice.
 */
internal fun inviteLinkFailureNotice(
    contactRequestKasBalanceDialogState: MutableState<ContactRequestKasBalanceState?>,
    throwable: Throwable,
): ContactInviteLinkNotice? {
    // The blocked balance state travels inside the exception and is handed to the dialog holder as
    // it is.
    if (throwable is ContactRequestKasBalanceBlockedException) {
        contactRequestKasBalanceDialogState.value = throwable.state
        return null
    }
    // localizedUiError takes the message from the throwable, falling back to the text given here.
    return ContactInviteLinkNotice(
        title = alnemexText("AlneMex Kontaktlink"),
        message = localizedUiError(throwable, "Kontaktlink konnte nicht geladen werden."),
    )
}

/**
 * Opens a contact invite. A known owner reopens the existing chat, and an expired invite gives a
 * notice. Otherwise a live invite is sent at once, and a public one waits in the invite dialog
 * for consent. Returns true once the invite is handled, so the caller may consume its link; a
 * previewed invite is not handled yet.
 */
internal suspend fun openInviteOrShowNotice(
    context: Context,
    callbacks: ChatsTabCallbacks,
    publicContactConsentDispatcher: GrowthPublicContactConsentDispatcher,
    state: ChatsTabState,
    invite: ContactInviteV2,
    source: String,
    durableRequestId: Long?,
    contactInviteLinkNotice: MutableState<ContactInviteLinkNotice?>,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    contactRequestRepository: ContactRequestRepository,
    contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    scope: CoroutineScope,
    contactRequestKasBalanceDialogState: MutableState<ContactRequestKasBalanceState?>,
    pendingContactInvite: MutableState<ContactInviteV2?>,
    pendingContactInviteSourceRequestId: MutableState<Long?>,
    showContactInviteDialog: MutableState<Boolean>,
    showContactInviteScannerDialog: MutableState<Boolean>,
    addressOnlyInitialInput: MutableState<String>,
    showAddContactDialog: MutableState<Boolean>,
): Boolean {
    // Looked up before the expiry check, so the chat of a known owner still opens from an expired
    // invite.
    val existingRoute = existingInviteRouteState(
        state = state,
        contactRepository = contactRepository,
        conversationRepository = conversationRepository,
        contactRequestRepository = contactRequestRepository,
        invite = invite,
    )
    // A public invite opens the chat that exists or tells of the pending request; a live one is always sent.
    when (ContactInviteExistingRoutePolicy.resolve(invite, existingRoute)) {
        ContactInviteExistingRouteDecision.OpenConversation -> {
            callbacks.onSelectConversation(existingRoute.conversationId!!)
            // Returning true lets the caller consume the link; no expiry check, consent or
            // dispatch runs on this path.
            return true
        }
        ContactInviteExistingRouteDecision.RequestAlreadyPending -> {
            Toast.makeText(context, alnemexText("Kontaktanfrage gesendet"), Toast.LENGTH_SHORT).show()
            return true
        }
        ContactInviteExistingRouteDecision.Dispatch -> Unit
    }
    // Expiry is measured against the device clock in epoch milliseconds at call time; an expired
    // invite still counts as handled, so its link is consumed.
    if (invite.isExpired(System.currentTimeMillis())) {
        contactInviteLinkNotice.value = ContactInviteLinkNotice(
            title = alnemexText("AlneMex Kontaktlink"),
            message = alnemexText("Dieser Kontaktlink ist nicht mehr verfuegbar."),
        )
        return true
    }
    // The scanner is hidden before the dispatcher runs, whichever outcome follows.
    showContactInviteScannerDialog.value = false
    // Stored before open so the background dispatch, which is passed this holder, and the invite
    // dialog can tie the request to its inbox entry; every outcome except Preview clears it again.
    pendingContactInviteSourceRequestId.value = durableRequestId
    // The dispatcher chooses between sending at once, previewing and ignoring; the lambda is its
    // way to send, dispatching the consented invite in the background with the owner's display
    // name as alias and an empty message.
    val outcome = publicContactConsentDispatcher.open(
        directClaimEnabled = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
        invite = invite,
    ) { consentedInvite ->
        dispatchContactInviteInBackground(
            invite = consentedInvite,
            alias = consentedInvite.ownerDisplayName,
            message = "",
            appContext = context.applicationContext,
            tabState = state,
            contactRequestKasBalanceChecker = contactRequestKasBalanceChecker,
            scope = scope,
            pendingContactInviteSourceRequestId = pendingContactInviteSourceRequestId,
            contactRepository = contactRepository,
            conversationRepository = conversationRepository,
            contactRequestRepository = contactRequestRepository,
        )
    }
    when (outcome) {
        is GrowthPublicContactDispatchOutcome.Sent -> {
            pendingContactInviteSourceRequestId.value = null
            // Sent carries the id of the new conversation, which is selected right away.
            callbacks.onSelectConversation(outcome.conversationId)
        }
        GrowthPublicContactDispatchOutcome.Preview -> {
            // The invite is kept for the dialog together with the source request id stored above,
            // which Preview leaves in place.
            pendingContactInvite.value = invite
            showContactInviteDialog.value = true
            // The link stays in the inbox until the dialog sends the request under its claim or dismisses it.
            return false
        }
        // Ignored clears the stored id and still falls through to return true, so the link is
        // consumed without any UI.
        GrowthPublicContactDispatchOutcome.Ignored -> pendingContactInviteSourceRequestId.value = null
    }
    return true
}
