package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.pulse.PulseV2Author
import com.alnemex.android.pulse.PulseV2ComposerController
import com.alnemex.android.pulse.PulseV2FeedController
import com.alnemex.android.pulse.PulseV2FeedErrorItem
import com.alnemex.android.pulse.PulseV2FeedItem
import com.alnemex.android.pulse.PulseV2FeedLoadMoreItem
import com.alnemex.android.pulse.PulseV2FeedRequest
import com.alnemex.android.pulse.PulseV2FeedScope
import com.alnemex.android.pulse.PulseV2FeedStatusItem
import com.alnemex.android.pulse.PulseV2InMemoryLocalCurationStore
import com.alnemex.android.pulse.PulseV2LegacyRemoteClient
import com.alnemex.android.pulse.PulseV2LocalCurationStore
import com.alnemex.android.pulse.PulseV2Post
import com.alnemex.android.pulse.PulseV2PostDetailController
import com.alnemex.android.pulse.PulseV2PostDetailErrorItem
import com.alnemex.android.pulse.PulseV2PostDetailInteractionItem
import com.alnemex.android.pulse.PulseV2PostDetailItemContent
import com.alnemex.android.pulse.PulseV2PostDetailPostItem
import com.alnemex.android.pulse.PulseV2PostDetailRefresh
import com.alnemex.android.pulse.PulseV2PostDetailStatusItem
import com.alnemex.android.pulse.PulseV2Repository
import com.alnemex.android.pulse.PulseV2RepositoryFactory
import com.alnemex.android.pulse.PulseV2Text
import com.alnemex.android.pulse.hidePulseV2Post
import com.alnemex.android.pulse.loadMorePulseV2Feed
import com.alnemex.android.pulse.refreshPulseV2Feed
import com.alnemex.android.pulse.refreshPulseV2FeedPeriodically
import com.alnemex.android.pulse.reportPulseV2Post
import com.alnemex.android.pulse.submitDraftAndNotify
import com.alnemex.android.pulse.togglePulseV2Pin
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.launch

/**
 * The Pulse tab: a new post above the wallet's feed, cached first and refreshed while open; a tap
 * on a post opens its detail with the replies. Posts are signed by the wallet.
 */
@Composable
internal fun PulseTab(wallet: WalletSummary, walletRepository: WalletRepository) {
    val context = LocalContext.current
    val repository = remember(walletRepository) {
        PulseV2RepositoryFactory.makeBestEffortRepository(
            context,
            PulseV2LegacyRemoteClient(signatureProvider = walletRepository::signRawUtf8),
        )
    }
    val request = remember(wallet) { PulseV2FeedRequest(PulseV2FeedScope.All, wallet.address, wallet.network.wireName) }
    val curationStore = remember { PulseV2InMemoryLocalCurationStore() }
    val controller = remember(request) { PulseV2FeedController(repository, request, curationStore) }
    var selectedPostId by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(controller) {
        controller.loadCachedFeed()
        refreshPulseV2FeedPeriodically(controller)
    }
    selectedPostId?.let { postId ->
        PulseTabPostDetail(postId, repository, request, curationStore) { selectedPostId = null }
        return
    }

    val scope = rememberCoroutineScope()
    val uiState by controller.uiState.collectAsState()
    val feedState = uiState.feedState
    val composer = remember(request) {
        PulseV2ComposerController(repository, request, PulseV2Author(address = wallet.address, displayName = ""))
    }
    val draft = composer.uiState.collectAsState().value.draftState
    val inlineReplyPostId = remember { mutableStateOf<String?>(null) }
    val inlineReactionPostId = remember { mutableStateOf<String?>(null) }
    val onRefresh: () -> Unit = { scope.launch { refreshPulseV2Feed(controller) } }
    val feedItem = PulseV2FeedItem(
        items = feedState.items,
        feedState = feedState,
        canTranslate = false,
        translationPresentations = emptyMap(),
        onAuthorSelected = {},
        inlineReplyPostId = inlineReplyPostId,
        inlineReactionPostId = inlineReactionPostId,
        onTogglePin = { scope.launch { togglePulseV2Pin(controller, it) } },
        onHidePost = { scope.launch { hidePulseV2Post(controller, it) } },
        onReportPost = { scope.launch { reportPulseV2Post(controller, it) } },
        onTranslatePost = {},
        onPostSelected = { selectedPostId = it.stableId },
        repository = repository,
        request = request,
        translationStatus = "",
        onTranslateDraft = { _, _ -> },
        onRefresh = onRefresh,
    )
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(PulseV2Text.localized(PulseV2Text.newPulse), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = draft.contentText,
                    onValueChange = composer::updateContent,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(PulseV2Text.localized(PulseV2Text.composerPlaceholder)) },
                )
                Button(
                    enabled = draft.canSubmit,
                    onClick = { scope.launch { submitDraftAndNotify(composer, onRefresh) } },
                ) { Text(PulseV2Text.localized(PulseV2Text.preparePulse)) }
                TextButton(onClick = onRefresh) { Text(PulseV2Text.localized(PulseV2Text.refresh)) }
            }
        }
        item { PulseV2FeedStatusItem(feedState) }
        uiState.errorText?.let { errorText -> item { PulseV2FeedErrorItem(errorText) } }
        items(count = feedState.items.size, key = { feedState.items[it].stableId }) { index -> feedItem(this, index) }
        if (feedState.items.isNotEmpty()) {
            item { PulseV2FeedLoadMoreItem(feedState) { scope.launch { loadMorePulseV2Feed(controller) } } }
        }
    }
}

/** One post with its replies, from the cache first, then from the board. */
@Composable
private fun PulseTabPostDetail(
    postId: String,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    curationStore: PulseV2LocalCurationStore,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val controller = remember(postId) { PulseV2PostDetailController(repository, request, postId, curationStore) }
    val refresh = remember(controller) { PulseV2PostDetailRefresh(controller) }
    LaunchedEffect(controller) {
        controller.loadCachedPost()
        refresh()
    }
    val uiState by controller.uiState.collectAsState()
    val detailState = uiState.detailState
    val isReplyComposerOpen = remember(postId) { mutableStateOf(false) }
    val isReactionPickerOpen = remember(postId) { mutableStateOf(false) }
    val onTogglePin: (PulseV2Post) -> Unit = { scope.launch { controller.togglePin(it) } }
    val onHidePost: (PulseV2Post) -> Unit = { scope.launch { controller.hide(it) } }
    val onReportPost: (PulseV2Post) -> Unit = { scope.launch { controller.report(it) } }
    val replyItem = PulseV2PostDetailItemContent(
        detailState.replies, detailState, false, emptyMap(), {}, onTogglePin, onHidePost, onReportPost, {},
    )
    AlneMexGestureBackHandler(onBack = onBack)
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { TextButton(onClick = onBack) { Text(PulseV2Text.localized(PulseV2Text.back)) } }
        detailState.post?.let { post ->
            item {
                PulseV2PostDetailPostItem(
                    detailState, post, emptyMap(), false, {}, isReplyComposerOpen, isReactionPickerOpen,
                    onTogglePin, onHidePost, onReportPost, {},
                )(this)
            }
            item {
                PulseV2PostDetailInteractionItem(
                    post, repository, request, false, "", { _, _ -> }, isReplyComposerOpen,
                    { scope.launch { refresh() } }, isReactionPickerOpen,
                )(this)
            }
        }
        item { PulseV2PostDetailStatusItem(detailState)(this) }
        uiState.errorText?.let { errorText -> item { PulseV2PostDetailErrorItem(errorText)(this) } }
        items(count = detailState.replies.size, key = { detailState.replies[it].stableId }) { index -> replyItem(this, index) }
    }
}
