package com.alnemex.android.ui.wallet

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactProfileHubText
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.flow.filterNotNull

/**
 * The pending contact invites of MainActivity's invite inbox, under the Chats tab: each request
 * goes through [handleContactInviteDeepLink]. A live invite is sent at once and its chat opens; a
 * public one waits in the invite dialog ([ContactCreateDialogContent] with the invite) until the
 * request is sent, under the inbox's claim (it then waits in the Requests tab for the owner's
 * answer), or the invite is dismissed. Notices and a blocked KAS
 * balance show as dialogs.
 */
@Composable
internal fun ContactInviteDeepLinkHost(state: ChatsTabState, callbacks: ChatsTabCallbacks, appLanguage: AlneMexAppLanguage) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val database = remember { AlneMexDatabaseProvider.get(context) }
    val contactRepository = remember(database) { ContactRepository(database) }
    val conversationRepository = remember(database) { ConversationRepository(database) }
    val contactRequestRepository = remember(database) { ContactRequestRepository(database) }
    val consentDispatcher = remember { GrowthPublicContactConsentDispatcher() }
    val kasBalanceChecker = remember { createContactRequestKasBalanceChecker(WalletRepository(context.applicationContext)) }
    val notice = remember { mutableStateOf<ContactInviteLinkNotice?>(null) }
    val kasBalanceBlocked = remember { mutableStateOf<ContactRequestKasBalanceState?>(null) }
    val pendingInvite = remember { mutableStateOf<ContactInviteV2?>(null) }
    val sourceRequestId = remember { mutableStateOf<Long?>(null) }
    val showInviteDialog = remember { mutableStateOf(false) }
    val latestState = rememberUpdatedState(state)
    val latestCallbacks = rememberUpdatedState(callbacks)
    LaunchedEffect(state.wallet?.address) {
        if (state.wallet == null) return@LaunchedEffect
        // A request is taken once in each disposition: one whose send failed comes back from the inbox as it is
        // released, and waits for the dialog's retry or the next start rather than being sent again at once.
        val handled = mutableSetOf<Pair<Long, ContactInviteDeepLinkDisposition>>()
        ContactInviteDeepLinkInbox.requests.filterNotNull().collect { request ->
            if (!handled.add(request.requestId to request.disposition)) return@collect
            handleContactInviteDeepLink(
                request, latestCallbacks.value, context, latestState.value, contactRepository, conversationRepository, contactRequestRepository,
                notice, consentDispatcher, kasBalanceChecker, scope, kasBalanceBlocked, pendingInvite, sourceRequestId, showInviteDialog,
                mutableStateOf(false), mutableStateOf(""), mutableStateOf(false),
            )
        }
    }
    val invite = pendingInvite.value
    if (showInviteDialog.value && invite != null) {
        val copy = remember(appLanguage) { ContactProfileHubText.copy(appLanguage) }
        val close = {
            showInviteDialog.value = false
            pendingInvite.value = null
            sourceRequestId.value = null
        }
        // Closing the dialog without sending dismisses the invite: it is not sent afterwards and leaves the inbox.
        val dismiss = {
            consentDispatcher.dismiss(invite)
            sourceRequestId.value?.let(ContactInviteDeepLinkInbox::dismiss)
            close()
        }
        ContactHubFullscreenDialogShell(
            title = alnemexText("AlneMex Kontaktlink"),
            closeContentDescription = copy.get(ContactProfileHubTextKey.Close),
            onDismiss = dismiss,
        ) {
            ContactCreateDialogContent(
                copy, invite.ownerDisplayName, null, "", rememberScrollState(), pendingInvite,
                remember(invite.inviteId) { mutableStateOf(invite.ownerAddress) }, remember { mutableStateOf(null) },
                remember { mutableStateOf(null) }, remember(invite.inviteId) { mutableStateOf(invite.ownerDisplayName) },
                remember { mutableStateOf("") }, remember { mutableStateOf(false) }, scope, context, mutableStateOf(false),
                remember { mutableStateOf(false) },
                onDismiss = dismiss,
                onCreate = { _, _ -> error(alnemexText("Kontaktlink ist ungueltig.")) },
                consentDispatcher = consentDispatcher,
                onSendInviteRequest = { consented, alias, message ->
                    dispatchContactInviteInBackground(
                        consented, alias, message, context.applicationContext, latestState.value, kasBalanceChecker, scope,
                        sourceRequestId, contactRepository, conversationRepository, contactRequestRepository,
                    )
                },
                // A request that waits for the owner's answer stays in the Requests tab; a connected invite opens its chat.
                onCreated = { conversationId, completion ->
                    close()
                    if (ContactCreateCompletionNavigationPolicy.opensConversation(completion)) callbacks.onSelectConversation(conversationId)
                },
                onKasBalanceBlocked = { kasBalanceBlocked.value = it },
            ).run { invoke() }
        }
    }
    notice.value?.let { shown ->
        val dismiss = {
            notice.value = null
            shown.onDismiss?.invoke()
            Unit
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(shown.title) },
            text = { Text(shown.message) },
            confirmButton = {
                TextButton(onClick = {
                    notice.value = null
                    shown.onConfirm?.invoke()
                    shown.conversationId?.let(callbacks.onSelectConversation)
                }) { Text(shown.confirmLabel ?: alnemexText("OK")) }
            },
        )
    }
    ContactRequestKasBalanceDialog(kasBalanceBlocked.value) { kasBalanceBlocked.value = null }
}
