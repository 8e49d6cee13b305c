/*
 * Holds a post composer's state in one StateFlow, replacing the whole immutable
 * PulseV2ComposerUiState with a copy on each edit. Content edits re-derive the link field from the
 * first URL in the text. prepareDraft builds a local preview post, and submitDraft sends a
 * mutation to the repository, setting isSubmitting while the call runs. Initial text is applied
 * once, at construction.
 */
package com.alnemex.android.pulse

import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseV2ComposerController(
    private val repository: PulseV2Repository? = null,
    private val request: PulseV2FeedRequest? = null,
    private val author: PulseV2Author,
    replyToPostId: String? = null,
    initialContentText: String? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val idFactory: () -> String = { "local-draft-${UUID.randomUUID().toString().lowercase(Locale.US)}" },
) {
    private val mutableUiState = MutableStateFlow(
        PulseV2ComposerUiState(draftState = PulseV2DraftState.empty(replyToPostId = replyToPostId)),
    )

    val uiState: StateFlow<PulseV2ComposerUiState> = mutableUiState.asStateFlow()

    init {
        // This runs after mutableUiState is initialized, because property initializers and init
        // blocks execute in declaration order.
        applyInitialContentText(initialContentText)
    }

    fun updateContent(text: String) {
        // Typing overwrites any link text the user edited by hand, setting it to the first URL in
        // the text, or to empty when there is none.
        val primaryUrl = pulseV2PrimaryUrl(text).orEmpty()
        mutableUiState.value = mutableUiState.value.copy(
            draftState = mutableUiState.value.draftState.updating(text),
            linkText = primaryUrl,
            linkPreview = pulseV2ComposerLinkPreview(primaryUrl),
        )
    }

    fun updateLinkText(text: String) {
        mutableUiState.value = mutableUiState.value.copy(
            linkText = text,
            linkPreview = pulseV2ComposerLinkPreview(text),
        )
    }

    fun clearLink() {
        mutableUiState.value = mutableUiState.value.copy(
            linkText = "",
            linkPreview = null,
        )
    }

    // Only the reply target survives; the preview, link text and link preview fall back to their
    // defaults.
    fun clearDraft() {
        mutableUiState.value = PulseV2ComposerUiState(
            draftState = PulseV2DraftState.empty(
                replyToPostId = mutableUiState.value.draftState.replyToPostId,
            ),
        )
    }

    fun prepareDraft() {
        val currentState = mutableUiState.value
        val previewPost = currentState.draftState.makePreviewPost(
            id = idFactory(),
            author = author,
            createdAtMillis = nowMillis(),
            primaryLinkUrl = currentState.normalizedLinkUrl,
            linkPreview = currentState.linkPreview,
        ) ?: return
        mutableUiState.value = currentState.copy(previewPost = previewPost)
    }

    suspend fun submitDraft(): Boolean {
        val currentState = mutableUiState.value
        val mutation = currentState.draftState.makeMutation(
            primaryLinkUrl = currentState.normalizedLinkUrl,
            linkPreview = currentState.linkPreview,
        ) ?: return false
        // This runs after the mutation check, so a new preview with a fresh id and timestamp
        // exists even when a missing repository or request below makes this return false.
        prepareDraft()
        val repository = repository ?: return false
        val request = request ?: return false
        val replyToPostId = mutableUiState.value.draftState.replyToPostId

        mutableUiState.value = mutableUiState.value.copy(
            draftState = mutableUiState.value.draftState.copy(isSubmitting = true),
        )

        return try {
            val result = repository.submitPost(request, mutation)
            // The server copy is matched by reply target and trimmed text, because the mutation
            // carries no local id.
            val submittedPost = result.snapshot.page.items.firstOrNull { post ->
                post.safeReplyToPostId == replyToPostId &&
                    post.normalizedContentText == mutation.normalizedContentText
            }
            mutableUiState.value = PulseV2ComposerUiState(
                draftState = PulseV2DraftState.empty(replyToPostId = replyToPostId),
                previewPost = submittedPost ?: mutableUiState.value.previewPost,
            )
            true
        } catch (cancelled: CancellationException) {
            mutableUiState.value = mutableUiState.value.copy(
                draftState = mutableUiState.value.draftState.copy(isSubmitting = false),
            )
            throw cancelled
        } catch (_: Exception) {
            mutableUiState.value = mutableUiState.value.copy(
                draftState = mutableUiState.value.draftState.copy(isSubmitting = false),
            )
            false
        }
    }

    private fun applyInitialContentText(text: String?) {
        val cleanText = text?.trim().orEmpty()
        if (cleanText.isEmpty()) return
        mutableUiState.value = mutableUiState.value.copy(
            draftState = mutableUiState.value.draftState.updating(cleanText),
        )
        pulseV2PrimaryUrl(cleanText)?.let(::updateLinkText)
    }
}
