/*
 * Immutable draft text with a reply target, from which submit eligibility and a status message are
 * derived. makePreviewPost and makeMutation return null unless canSubmit holds, so callers use
 * them as the validity gate.
 */
package com.alnemex.android.pulse

data class PulseV2DraftState(
    val contentText: String,
    val replyToPostId: String?,
    val isSubmitting: Boolean,
    val statusTextSource: String,
) {
    val normalizedContentText: String = contentText.trim()
    /**
     * This counts the untrimmed length, so surrounding spaces use up the limit; a 4001-character
     * text gives -1 and blocks submission.
     */
    val remainingCharacters: Int = characterLimit - contentText.length
    /**
     * A text of only spaces fails here because its trimmed form is empty.
     */
    val canSubmit: Boolean = !isSubmitting && normalizedContentText.isNotEmpty() && remainingCharacters >= 0

    fun updating(contentText: String): PulseV2DraftState {
        // Two copies are needed because the status depends on remainingCharacters for the new
        // text, which exists only once the first copy is built.
        val nextState = copy(contentText = contentText)
        return nextState.copy(
            statusTextSource = if (nextState.remainingCharacters >= 0) "Entwurf bereit." else "Text ist zu lang.",
        )
    }

    fun makePreviewPost(
        id: String,
        author: PulseV2Author,
        createdAtMillis: Long,
        primaryLinkUrl: String? = null,
        linkPreview: PulseV2LinkPreview? = null,
    ): PulseV2Post? {
        if (!canSubmit) return null
        return PulseV2Post(
            id = id,
            author = author,
            contentText = normalizedContentText,
            replyToPostId = replyToPostId,
            primaryLinkUrl = primaryLinkUrl,
            linkPreview = linkPreview,
            createdAtMillis = createdAtMillis,
        )
    }

    fun makeMutation(
        attachments: List<PulseV2Attachment> = emptyList(),
        primaryLinkUrl: String? = null,
        linkPreview: PulseV2LinkPreview? = null,
    ): PulseV2PostMutation? {
        if (!canSubmit) return null
        return PulseV2PostMutation(
            contentText = normalizedContentText,
            replyToPostId = replyToPostId,
            attachments = attachments,
            primaryLinkUrl = primaryLinkUrl,
            linkPreview = linkPreview,
        )
    }

    companion object {
        const val characterLimit: Int = 4000

        fun empty(replyToPostId: String? = null): PulseV2DraftState =
            PulseV2DraftState(
                contentText = "",
                replyToPostId = replyToPostId.trimOrNull(),
                isSubmitting = false,
                statusTextSource = "Entwurf bereit.",
            )
    }
}
