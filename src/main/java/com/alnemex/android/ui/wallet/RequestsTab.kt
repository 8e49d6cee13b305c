package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.db.VisibleRequestsFlow
import com.alnemex.android.wallet.WalletSummary

/**
 * The contact requests tab: the overview, then the open incoming, the sent and the history
 * sections, one open at a time, over the stored requests as they change.
 */
@Composable
internal fun RequestsTab(wallet: WalletSummary?, onSelectConversation: (String) -> Unit) {
    val context = LocalContext.current
    val requestsFlow = remember(context) {
        val database = AlneMexDatabaseProvider.get(context.applicationContext)
        VisibleRequestsFlow(
            database.contactRequestDao().observeRequests(),
            ContactRequestRepository(database),
            AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
        )
    }
    val requests by requestsFlow.collectAsState(emptyList())
    val kasBalanceBlocked = remember { mutableStateOf<ContactRequestKasBalanceState?>(null) }
    val actions = rememberContactRequestUiActions(wallet, onSelectConversation) { kasBalanceBlocked.value = it }
    val expandedRequestSection = remember { mutableStateOf("") }
    val (incoming, outgoing) = requests.partition { it.direction == ContactRequestDirection.Incoming.value }
    val incomingOpen = incoming.filter { it.isPending }
    val outgoingOpen = outgoing.filter { it.isPending }
    // No avatar models are loaded here; the cards fall back to their plain circle.
    val avatars = emptyMap<String, ProfileAvatarPresentationRenderModel>()
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { RequestsOverviewItem(incomingOpen, outgoingOpen) }
        item { IncomingRequestsSection(expandedRequestSection, incomingOpen, avatars, false, actions) }
        item { RequestsSentSection(expandedRequestSection, outgoingOpen, outgoing, avatars, false, actions)(this) }
        item {
            RequestsHistorySection(expandedRequestSection, incoming.filterNot { it.isPending }, avatars, false, actions)(this)
        }
    }
    ContactRequestKasBalanceDialog(kasBalanceBlocked.value) { kasBalanceBlocked.value = null }
}
