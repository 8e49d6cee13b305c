/*
 * Builds the requests tab from HomeState. Remembered local state holds the open section, the
 * register search and the draft for the own register entry. Two effects run: one loads the own
 * entry for each wallet, the other runs a delayed register search. The stored requests are split
 * by direction and by pending state for the section items. The child items receive the state
 * holders and write back into them.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.PublicContactRegisterEntry
import com.alnemex.android.chat.PublicContactRegisterPublishService
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.delay

/**
 * The Requests tab's list over [HomeState]'s stored requests and request actions: the overview,
 * the open incoming, sent and history sections, the own public register entry and the register
 * search, one section open at a time. The register is read from the indexer's default address.
 */
@Composable
internal fun RequestsTab(home: HomeState) {
    val scope = rememberCoroutineScope()
    // One key is shared by every section, so opening one section replaces the key of the section
    // open before.
    val expandedRequestSection = remember { mutableStateOf("") }
    // The client and the publish service are created once and survive recompositions.
    val registerClient = remember { IndexerChatClient() }
    val publishService = remember { PublicContactRegisterPublishService() }
    val registerQuery = remember { mutableStateOf("") }
    val registerLoading = remember { mutableStateOf(false) }
    val registerStatus = remember { mutableStateOf<String?>(null) }
    val registerEntries = remember { mutableStateOf(emptyList<PublicContactRegisterEntry>()) }
    val ownEntry = remember { mutableStateOf<PublicContactRegisterEntry?>(null) }
    val publishName = remember { mutableStateOf("") }
    val publishBio = remember { mutableStateOf("") }
    val publishIsPublic = remember { mutableStateOf(true) }
    val publishDraftEdited = remember { mutableStateOf(false) }
    val ownLoading = remember { mutableStateOf(false) }
    val publishStatus = remember { mutableStateOf("") }
    val publishing = remember { mutableStateOf(false) }
    val wallet = home.wallet
    // Keyed on the wallet address, so switching wallets reloads the own entry. Without a wallet
    // nothing loads.
    LaunchedEffect(wallet?.address) {
        wallet?.let {
            RequestsOwnRegisterLoader(
                ownLoading, registerClient, it, ownEntry, publishName, publishBio, publishIsPublic, publishDraftEdited, publishStatus,
            ).load()
        }
    }
    // The register is searched while its section is open; queries under 4 characters fetch a larger page, as publishing does.
    val registerOpen = expandedRequestSection.value == "requests-public-register"
    // Each change of the query restarts this effect, and the delay(300) below cancels the earlier
    // run. A search is only sent after typing pauses for 300 ms.
    LaunchedEffect(registerOpen, registerQuery.value) {
        if (!registerOpen) return@LaunchedEffect
        delay(300)
        val query = registerQuery.value.trim()
        registerLoading.value = true
        // For example, "ab" is sent as a null query with page 200, while "abcd" is sent as a query
        // with page 80. In both cases the result is filtered again locally.
        runCatching { registerClient.fetchPublicContactRegister(query.takeIf { it.length >= 4 }, if (query.length >= 4) 80 else 200) }
            .onSuccess { entries ->
                registerEntries.value = entries.filter { publicContactRegisterEntryMatchesQuery(it, query) }
                // On success the old error is cleared. On failure only the status changes, so the
                // previous entries stay listed.
                registerStatus.value = null
            }
            .onFailure { registerStatus.value = localizedUiError(it, "Profile konnten nicht geladen werden.") }
        // Reached on both success and failure, so the spinner always stops after a fetch.
        registerLoading.value = false
    }
    val requests = home.contactRequests
    val actions = home.contactRequestActions
    // Any direction other than the incoming value lands in the outgoing list.
    val (incoming, outgoing) = requests.partition { it.direction == ContactRequestDirection.Incoming.value }
    val incomingOpen = incoming.filter { it.isPending }
    val outgoingOpen = outgoing.filter { it.isPending }
    // No avatar models are loaded here; the cards fall back to their plain circle.
    val avatars = emptyMap<String, ProfileAvatarPresentationRenderModel>()
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { RequestsOverviewItem(incomingOpen, outgoingOpen) }
        item { IncomingRequestsSection(expandedRequestSection, incomingOpen, avatars, home.isBusy, actions) }
        // The sent section gets both the pending outgoing requests and the full outgoing list.
        item { RequestsSentSection(expandedRequestSection, outgoingOpen, outgoing, avatars, home.isBusy, actions)(this) }
        // History shows only settled incoming requests; settled outgoing ones are reachable
        // through the sent section's full list.
        item {
            RequestsHistorySection(expandedRequestSection, incoming.filterNot { it.isPending }, avatars, home.isBusy, actions)(this)
        }
        item {
            OwnRegisterItem(
                expandedRequestSection, ownEntry, wallet, publishName, publishDraftEdited, publishBio, publishIsPublic, scope,
                ownLoading, publishStatus, actions, publishing, publishService, home.walletRepository, registerQuery,
                registerClient, registerEntries, null,
            ).run { Content() }
        }
        item {
            RequestsTabPublicRegisterItem(
                expandedRequestSection, registerQuery, registerLoading, registerStatus, registerEntries, wallet, avatars,
                requests, home.isBusy, actions,
            )(this)
        }
    }
}
