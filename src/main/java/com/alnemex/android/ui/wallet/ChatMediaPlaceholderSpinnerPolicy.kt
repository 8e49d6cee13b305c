/*
 * Chooses the placeholder spinner from loading, preview, resolving, progress and error flags,
 * where a preview or an error hides any spinner.
 */
package com.alnemex.android.ui.wallet

internal object ChatMediaPlaceholderSpinnerPolicy {
    fun mode(
        previewLoading: Boolean,
        hasPreview: Boolean,
        isResolving: Boolean,
        transferProgressFraction: Float?,
        hasError: Boolean,
    ): ChatMediaPlaceholderSpinnerMode {
        return when {
            hasPreview || hasError -> ChatMediaPlaceholderSpinnerMode.None
            // A progress fraction counts only while resolving, so 0.4 with isResolving false falls
            // through to the later cases.
            isResolving && transferProgressFraction != null -> ChatMediaPlaceholderSpinnerMode.Determinate
            previewLoading || isResolving -> ChatMediaPlaceholderSpinnerMode.Indeterminate
            else -> ChatMediaPlaceholderSpinnerMode.None
        }
    }
}
