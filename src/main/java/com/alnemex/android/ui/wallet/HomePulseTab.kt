package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.chat.AlneMexTranslationAuthorization
import com.alnemex.android.chat.AlneMexTranslationService
import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pulse.FollowedAuthorItem
import com.alnemex.android.pulse.HiddenPostItem
import com.alnemex.android.pulse.MutedAuthorItem
import com.alnemex.android.pulse.PinnedPostItem
import com.alnemex.android.pulse.PulseAuthor
import com.alnemex.android.pulse.PulseV2Author
import com.alnemex.android.pulse.PulseV2AuthorErrorItem
import com.alnemex.android.pulse.PulseV2AuthorFeedController
import com.alnemex.android.pulse.PulseV2AuthorFeedItemContent
import com.alnemex.android.pulse.PulseV2AuthorFeedItemKey
import com.alnemex.android.pulse.PulseV2AuthorHidePostAction
import com.alnemex.android.pulse.PulseV2AuthorLoadMoreAction
import com.alnemex.android.pulse.PulseV2AuthorLoadMoreFooterItem
import com.alnemex.android.pulse.PulseV2AuthorPostSelectAction
import com.alnemex.android.pulse.PulseV2AuthorRefreshAction
import com.alnemex.android.pulse.PulseV2AuthorReportPostAction
import com.alnemex.android.pulse.PulseV2AuthorStatusItem
import com.alnemex.android.pulse.PulseV2AuthorToggleFollowAction
import com.alnemex.android.pulse.PulseV2AuthorToggleMuteAction
import com.alnemex.android.pulse.PulseV2ComposerController
import com.alnemex.android.pulse.PulseV2FeedController
import com.alnemex.android.pulse.PulseV2FeedErrorItem
import com.alnemex.android.pulse.PulseV2FeedItem
import com.alnemex.android.pulse.PulseV2FeedLoadMoreItem
import com.alnemex.android.pulse.PulseV2FeedRequest
import com.alnemex.android.pulse.PulseV2FeedScope
import com.alnemex.android.pulse.PulseV2FeedStatusItem
import com.alnemex.android.pulse.PulseV2LegacyRemoteClient
import com.alnemex.android.pulse.PulseV2LocalCurationStore
import com.alnemex.android.pulse.PulseV2ManageCurationController
import com.alnemex.android.pulse.PulseV2Post
import com.alnemex.android.pulse.PulseV2PostDetailController
import com.alnemex.android.pulse.PulseV2PostDetailErrorItem
import com.alnemex.android.pulse.PulseV2PostDetailHide
import com.alnemex.android.pulse.PulseV2PostDetailInteractionItem
import com.alnemex.android.pulse.PulseV2PostDetailItemContent
import com.alnemex.android.pulse.PulseV2PostDetailPostItem
import com.alnemex.android.pulse.PulseV2PostDetailRefresh
import com.alnemex.android.pulse.PulseV2PostDetailRefreshAgain
import com.alnemex.android.pulse.PulseV2PostDetailReport
import com.alnemex.android.pulse.PulseV2PostDetailStatusItem
import com.alnemex.android.pulse.PulseV2PostDetailTogglePin
import com.alnemex.android.pulse.PulseV2Repository
import com.alnemex.android.pulse.PulseV2RepositoryFactory
import com.alnemex.android.pulse.PulseV2SharedPreferencesLocalCurationStore
import com.alnemex.android.pulse.PulseV2Text
import com.alnemex.android.pulse.RemoveHiddenPostAction
import com.alnemex.android.pulse.RemoveMutedAuthorAction
import com.alnemex.android.pulse.RemovePinnedPostAction
import com.alnemex.android.pulse.RemoveReportedPostAction
import com.alnemex.android.pulse.ReportedPostItem
import com.alnemex.android.pulse.hidePulseV2Post
import com.alnemex.android.pulse.loadMorePulseV2Feed
import com.alnemex.android.pulse.refreshPulseV2Feed
import com.alnemex.android.pulse.refreshPulseV2FeedPeriodically
import com.alnemex.android.pulse.reportPulseV2Post
import com.alnemex.android.pulse.submitDraftAndNotify
import com.alnemex.android.pulse.togglePulseV2Pin
import com.alnemex.android.pulse.unfollowAuthor
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The Pulse tab of [HomeState]: the board feed with a new post, a post with its replies, an
 * author's feed with follow and mute, and the curation lists, through the Pulse V2 pieces. Which
 * post or author is open and the new post's draft come from [HomeState]; posts, replies and
 * reactions are signed by the wallet; pin, hide, report, follow and mute are kept in the curation
 * store on the device.
 */
@Composable
internal fun ColumnScope.HomePulseTab(home: HomeState) {
    val wallet = home.wallet ?: return
    val context = LocalContext.current
    val repository = remember(home.walletRepository) {
        PulseV2RepositoryFactory.makeBestEffortRepository(
            context,
            PulseV2LegacyRemoteClient(signatureProvider = home.walletRepository::signRawUtf8),
        )
    }
    val request = remember(wallet) { PulseV2FeedRequest(PulseV2FeedScope.All, wallet.address, wallet.network.wireName) }
    val curationStore = remember {
        PulseV2SharedPreferencesLocalCurationStore(context.getSharedPreferences(pulseCurationPreferences, Context.MODE_PRIVATE))
    }
    val translation = rememberPulseTranslation(home)
    val openAuthor: (PulseV2Author) -> Unit = { author ->
        home.onClosePulsePost()
        home.onOpenPulseAuthor(PulseAuthor(author.address, author.displayName))
    }
    val postId = home.selectedPulsePostId
    val author = home.selectedPulseAuthor
    when {
        postId != null -> PulsePostDetail(home, postId, repository, request, curationStore, translation, openAuthor)
        author != null -> PulseAuthorFeed(home, author, repository, request, curationStore, translation)
        else -> PulseFeed(home, repository, request, curationStore, translation, openAuthor)
    }
}

/** Preferences file of the Pulse curation store (pinned, hidden, reported, followed, muted). */
private const val pulseCurationPreferences = "alnemex_pulse_v2"

/**
 * Translation of a post or a draft through [PulseTranslationDraftAction], where the wallet may
 * translate and translation is turned on in the settings; results are shown beside the post.
 */
private class PulseTranslation(
    val canTranslate: Boolean,
    val status: String,
    val draftAction: PulseTranslationDraftAction,
    val presentations: Map<String, ChatTranslationPresentation>,
    val targetLanguageCode: String,
    private val onPresentation: (String, ChatTranslationPresentation) -> Unit,
) {
    fun translatePost(post: PulseV2Post) = draftAction(post.normalizedContentText) { translated ->
        onPresentation(post.stableId, ChatTranslationPresentation(post.normalizedContentText, translated, targetLanguageCode, null, true))
    }
}

@Composable
private fun rememberPulseTranslation(home: HomeState): PulseTranslation {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsStore = remember { ChatTranslationSettingsStore(context) }
    val settings = remember { settingsStore.load().normalized }
    val status = remember { mutableStateOf<String?>(null) }
    val target = remember { mutableStateOf(settings.defaults.outgoingTargetLanguageCode ?: Locale.getDefault().language) }
    val service = remember { AlneMexTranslationService() }
    val presentations = remember { mutableStateMapOf<String, ChatTranslationPresentation>() }
    val canTranslate = settings.featureEnabled && AlneMexTranslationAuthorization.canUse(home.wallet?.address)
    val action = PulseTranslationDraftAction(home.wallet, canTranslate, settingsStore, scope, status, target, service, home.walletRepository)
    return PulseTranslation(canTranslate, status.value.orEmpty(), action, presentations, target.value) { id, shown -> presentations[id] = shown }
}

/** The feed: a new post over the posts, cached first and refreshed every 30 s while open. */
@Composable
private fun PulseFeed(
    home: HomeState,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    curationStore: PulseV2LocalCurationStore,
    translation: PulseTranslation,
    openAuthor: (PulseV2Author) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val controller = remember(request) { PulseV2FeedController(repository, request, curationStore) }
    LaunchedEffect(controller) {
        controller.loadCachedFeed()
        refreshPulseV2FeedPeriodically(controller)
    }
    val uiState by controller.uiState.collectAsState()
    val feedState = uiState.feedState
    val composer = remember(request) {
        PulseV2ComposerController(repository, request, PulseV2Author(address = request.walletAddress, displayName = ""))
    }
    LaunchedEffect(composer, home.pulseDraft) { composer.updateContent(home.pulseDraft) }
    val draft = composer.uiState.collectAsState().value.draftState
    var isManagingCuration by rememberSaveable { mutableStateOf(false) }
    val onRefresh: () -> Unit = { scope.launch { refreshPulseV2Feed(controller) } }
    val feedItem = PulseV2FeedItem(
        items = feedState.items,
        feedState = feedState,
        canTranslate = translation.canTranslate,
        translationPresentations = translation.presentations,
        onAuthorSelected = openAuthor,
        inlineReplyPostId = remember { mutableStateOf(null) },
        inlineReactionPostId = remember { mutableStateOf(null) },
        onTogglePin = { scope.launch { togglePulseV2Pin(controller, it) } },
        onHidePost = { scope.launch { hidePulseV2Post(controller, it) } },
        onReportPost = { scope.launch { reportPulseV2Post(controller, it) } },
        onTranslatePost = translation::translatePost,
        onPostSelected = { home.onOpenPulsePost(it.stableId) },
        repository = repository,
        request = request,
        translationStatus = translation.status,
        onTranslateDraft = { _, text -> translation.draftAction(text) { home.onPulseDraftChange(it) } },
        onRefresh = onRefresh,
    )
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(PulseV2Text.localized(PulseV2Text.newPulse), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = home.pulseDraft,
                    onValueChange = home.onPulseDraftChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(PulseV2Text.localized(PulseV2Text.composerPlaceholder)) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(
                        enabled = draft.canSubmit,
                        onClick = { scope.launch { submitDraftAndNotify(composer) { home.onPulseDraftChange(""); onRefresh() } } },
                    ) { Text(PulseV2Text.localized(PulseV2Text.preparePulse)) }
                    TextButton(onClick = onRefresh) { Text(PulseV2Text.localized(PulseV2Text.refresh)) }
                    TextButton(onClick = { isManagingCuration = !isManagingCuration }) { Text(alnemexText("Verwalten")) }
                }
            }
        }
        if (isManagingCuration) pulseCurationLists(curationStore, onRefresh)
        item { PulseV2FeedStatusItem(feedState) }
        uiState.errorText?.let { errorText -> item { PulseV2FeedErrorItem(errorText) } }
        items(count = feedState.items.size, key = { feedState.items[it].stableId }) { index -> feedItem(this, index) }
        if (feedState.items.isNotEmpty()) {
            item { PulseV2FeedLoadMoreItem(feedState) { scope.launch { loadMorePulseV2Feed(controller) } } }
        }
    }
}

/** The stored pins, hidden and reported posts, followed and muted authors, each with its remove action. */
private fun LazyListScope.pulseCurationLists(curationStore: PulseV2LocalCurationStore, onChanged: () -> Unit) {
    item {
        val scope = rememberCoroutineScope()
        val controller = remember(curationStore) { PulseV2ManageCurationController(curationStore) }
        LaunchedEffect(controller) { controller.load() }
        val state by controller.state.collectAsState()
        val remove: (suspend () -> Unit) -> Unit = { action -> scope.launch { action(); onChanged() } }
        Column {
            PinnedPostItem(state) { value -> remove { RemovePinnedPostAction(controller, value).invoke(scope) } }.invoke(this@item)
            HiddenPostItem(state) { value -> remove { RemoveHiddenPostAction(controller, value).invoke(scope) } }.invoke(this@item)
            ReportedPostItem(state) { value -> remove { RemoveReportedPostAction(controller, value).invoke(scope) } }.invoke(this@item)
            FollowedAuthorItem(state) { value -> remove { unfollowAuthor(controller, value) } }.invoke(this@item)
            MutedAuthorItem(state) { value -> remove { RemoveMutedAuthorAction(controller, value).invoke(scope) } }.invoke(this@item)
        }
    }
}

/** One post with its replies, from the cache first, then from the board. */
@Composable
private fun PulsePostDetail(
    home: HomeState,
    postId: String,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    curationStore: PulseV2LocalCurationStore,
    translation: PulseTranslation,
    openAuthor: (PulseV2Author) -> Unit,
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
    val onTogglePin: (PulseV2Post) -> Unit = { scope.launch { PulseV2PostDetailTogglePin(controller, it)() } }
    val onHidePost: (PulseV2Post) -> Unit = { scope.launch { PulseV2PostDetailHide(controller, it)() } }
    val onReportPost: (PulseV2Post) -> Unit = { scope.launch { PulseV2PostDetailReport(controller, it)() } }
    val replyItem = PulseV2PostDetailItemContent(
        detailState.replies, detailState, translation.canTranslate, translation.presentations, openAuthor,
        onTogglePin, onHidePost, onReportPost, translation::translatePost,
    )
    AlneMexGestureBackHandler(onBack = home.onClosePulsePost)
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Row {
                TextButton(onClick = home.onClosePulsePost) { Text(PulseV2Text.localized(PulseV2Text.back)) }
                TextButton(onClick = { scope.launch { PulseV2PostDetailRefreshAgain(controller)() } }) {
                    Text(PulseV2Text.localized(PulseV2Text.refresh))
                }
            }
        }
        detailState.post?.let { post ->
            item {
                PulseV2PostDetailPostItem(
                    detailState, post, translation.presentations, translation.canTranslate, openAuthor,
                    isReplyComposerOpen, isReactionPickerOpen, onTogglePin, onHidePost, onReportPost, translation::translatePost,
                )(this)
            }
            item {
                PulseV2PostDetailInteractionItem(
                    post, repository, request, translation.canTranslate, translation.status, translation.draftAction::invoke,
                    isReplyComposerOpen, { scope.launch { refresh() } }, isReactionPickerOpen,
                )(this)
            }
        }
        item { PulseV2PostDetailStatusItem(detailState)(this) }
        uiState.errorText?.let { errorText -> item { PulseV2PostDetailErrorItem(errorText)(this) } }
        items(count = detailState.replies.size, key = { detailState.replies[it].stableId }) { index -> replyItem(this, index) }
    }
}

/** An author's posts with follow and mute; a tapped post opens over it. */
@Composable
private fun PulseAuthorFeed(
    home: HomeState,
    selected: PulseAuthor,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    curationStore: PulseV2LocalCurationStore,
    translation: PulseTranslation,
) {
    val scope = rememberCoroutineScope()
    val author = remember(selected) { PulseV2Author(selected.address, selected.displayName) }
    val controller = remember(author) { PulseV2AuthorFeedController(repository, request, author, curationStore) }
    LaunchedEffect(controller) { PulseV2AuthorRefreshAction(controller)() }
    val uiState by controller.uiState.collectAsState()
    val authorState = uiState.authorFeedState
    val curation = authorState.curationState
    val openPost: (PulseV2Post) -> Unit = { home.onOpenPulsePost(it.stableId) }
    val feedItem = PulseV2AuthorFeedItemContent(
        authorState.items, authorState, translation.canTranslate, translation.presentations, {},
        { scope.launch { controller.togglePin(it) } },
        { scope.launch { PulseV2AuthorHidePostAction(controller, it)() } },
        { scope.launch { PulseV2AuthorReportPostAction(controller, it)() } },
        translation::translatePost,
        { PulseV2AuthorPostSelectAction(openPost, it)() },
    )
    AlneMexGestureBackHandler(onBack = home.onClosePulseAuthor)
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Column {
                TextButton(onClick = home.onClosePulseAuthor) { Text(PulseV2Text.localized(PulseV2Text.back)) }
                Text(author.normalizedDisplayName, style = MaterialTheme.typography.titleMedium)
                Row {
                    TextButton(onClick = { scope.launch { PulseV2AuthorToggleFollowAction(controller)() } }) {
                        Text(if (curation.containsFollowedAuthor(author)) PulseV2Text.localized(PulseV2Text.following) else alnemexText("Folgen"))
                    }
                    TextButton(onClick = { scope.launch { PulseV2AuthorToggleMuteAction(controller)() } }) {
                        Text(if (curation.containsMutedAuthor(author)) PulseV2Text.localized(PulseV2Text.muted) else alnemexText("Stummschalten"))
                    }
                    TextButton(onClick = { scope.launch { PulseV2AuthorRefreshAction(controller)() } }) {
                        Text(PulseV2Text.localized(PulseV2Text.refresh))
                    }
                }
            }
        }
        item { PulseV2AuthorStatusItem(authorState)(this) }
        uiState.errorText?.let { errorText -> item { PulseV2AuthorErrorItem(errorText)(this) } }
        items(count = authorState.items.size, key = PulseV2AuthorFeedItemKey({ it.stableId }, authorState.items)) { index ->
            feedItem(this, index)
        }
        item { PulseV2AuthorLoadMoreFooterItem(authorState) { scope.launch { PulseV2AuthorLoadMoreAction(controller)() } }(this) }
    }
}
