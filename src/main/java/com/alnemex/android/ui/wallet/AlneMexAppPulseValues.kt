package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.pulse.PulseAuthor
import com.alnemex.android.pulse.PulseCreatePostPayload
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Pulse values' actions over AlneMexPulseUiState: the board feed, its next page, an author's
 * feed and a post's detail through PulseFeedClient, and a text post or reply signed by the wallet.
 */
internal class AlneMexPulseActions(
    private val pulseUiState: AlneMexPulseUiState,
    private val walletState: MutableState<WalletSummary?>,
    private val repository: WalletRepository,
    val client: PulseFeedClient,
    private val scope: CoroutineScope,
) {
    private fun run(onError: (String) -> Unit, fallback: String, block: suspend (WalletSummary) -> Unit) {
        val wallet = walletState.value ?: return
        scope.launch {
            try {
                block(wallet)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                onError(error.localizedUiError(fallback))
            }
        }
    }

    fun refresh() = loadFeed(cursor = null)

    fun loadMore() {
        pulseUiState.nextCursor?.let { loadFeed(it) }
    }

    private fun loadFeed(cursor: String?) {
        if (pulseUiState.isLoading) return
        pulseUiState.isLoading = true
        run({ pulseUiState.status = it }, "Pulse konnte nicht geladen werden.") { wallet ->
            try {
                val page = client.fetchFeed(cursor = cursor, viewerAddress = wallet.address)
                pulseUiState.posts = if (cursor == null) page.items else pulseUiState.posts + page.items
                pulseUiState.nextCursor = page.nextCursor
                pulseUiState.status = null
            } finally {
                pulseUiState.isLoading = false
            }
        }
    }

    fun openAuthor(author: PulseAuthor) {
        pulseUiState.selectedAuthor = author
        pulseUiState.isAuthorLoading = true
        run({ pulseUiState.authorStatus = it }, "Pulse konnte nicht geladen werden.") { wallet ->
            try {
                pulseUiState.authorPosts = client.fetchAuthorFeed(author.address, viewerAddress = wallet.address).items
            } finally {
                pulseUiState.isAuthorLoading = false
            }
        }
    }

    fun openPost(postId: String) {
        pulseUiState.selectedPostId = postId
        pulseUiState.isDetailLoading = true
        run({ pulseUiState.detailStatus = it }, "Pulse konnte nicht geladen werden.") { wallet ->
            try {
                pulseUiState.postDetail = client.fetchPostDetail(postId, wallet.address)
            } finally {
                pulseUiState.isDetailLoading = false
            }
        }
    }

    /** A post (or, with [replyToPostId], a reply) of [text], signed as PulseFeedClient asks. */
    private suspend fun signedPayload(wallet: WalletSummary, text: String, replyToPostId: String?): PulseCreatePostPayload {
        val createdAt = PulseFeedClient.nowTimestamp()
        val clientGeneratedId = PulseFeedClient.newClientGeneratedId()
        val network = wallet.network.wireName
        val signature = repository.signRawUtf8(
            PulseFeedClient.canonicalCreatePostSignableMessage(
                wallet.address, AUTHOR_NAME, text, createdAt, clientGeneratedId, network, replyToPostId,
            )
        ) ?: error("No active wallet can sign the post.")
        return PulseCreatePostPayload(wallet.address, AUTHOR_NAME, text, createdAt, clientGeneratedId, network, signature, replyToPostId)
    }

    fun publishPost() {
        val text = pulseUiState.draft.trim().takeIf { it.isNotEmpty() } ?: return
        run({ pulseUiState.publishStatus = it }, "Beitrag konnte nicht veröffentlicht werden.") { wallet ->
            val post = client.createTextPost(signedPayload(wallet, text, null))
            pulseUiState.posts = listOf(post) + pulseUiState.posts
            pulseUiState.draft = ""
            pulseUiState.publishStatus = null
        }
    }

    fun publishReply() {
        val postId = pulseUiState.selectedPostId ?: return
        val text = pulseUiState.replyDraft.trim().takeIf { it.isNotEmpty() } ?: return
        run({ pulseUiState.replyStatus = it }, "Antwort konnte nicht gesendet werden.") { wallet ->
            pulseUiState.postDetail = client.createTextReply(postId, signedPayload(wallet, text, postId))
            pulseUiState.replyDraft = ""
            pulseUiState.replyStatus = null
        }
    }
}

/** The author name that the app's Pulse posts carry, as PulseV2LegacyRemoteClient signs them. */
private const val AUTHOR_NAME = "AlneMex Android"
