/*
 * Pairs a draft id with one source URI, that URI's index among the sources, and a preparation
 * hint.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri

internal data class ChatComposerArchiveStageCandidate(
    val draftId: String,
    val sourceIndex: Int,
    val sourceUri: Uri,
    val preparationHint: ChatAttachmentPreparationHint
)
