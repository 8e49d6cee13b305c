/*
 * Immutable composer screen snapshot; normalizedLinkUrl is recomputed from linkText on every copy.
 */
package com.alnemex.android.pulse

data class PulseV2ComposerUiState(
    val draftState: PulseV2DraftState,
    val previewPost: PulseV2Post? = null,
    val linkText: String = "",
    val linkPreview: PulseV2LinkPreview? = null,
) {
    val normalizedLinkUrl: String? = linkText.trimOrNull()
}
