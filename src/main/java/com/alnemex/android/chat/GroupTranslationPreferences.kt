/*
 * Holds one group's translation settings; the normalized form allows both flags only when a target
 * language survives normalization.
 */
package com.alnemex.android.chat

data class GroupTranslationPreferences(
    val targetLanguageCode: String? = null,
    val autoTranslateOutgoing: Boolean = false,
    val showOriginalAlongsideTranslation: Boolean = true,
) {
    val normalized: GroupTranslationPreferences
        get() {
            val normalizedTarget = targetLanguageCode.normalizedLanguageCodeOrNull()
            // When the target normalizes to null, both flags are forced to false, even if
            // showOriginalAlongsideTranslation was true.
            return copy(
                targetLanguageCode = normalizedTarget,
                autoTranslateOutgoing = autoTranslateOutgoing && normalizedTarget != null,
                showOriginalAlongsideTranslation = showOriginalAlongsideTranslation && normalizedTarget != null,
            )
        }
}
