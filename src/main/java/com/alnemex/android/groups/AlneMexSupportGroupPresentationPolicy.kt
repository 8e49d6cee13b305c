/*
 * Maps the fixed public Support group id to one canonical title and hides its participant details
 * and semantic notifications. Every helper decides through matches, so other group ids keep their
 * own data.
 */
package com.alnemex.android.groups

/**
 * Presentation rules for the public AlneMex Support group.
 */
object AlneMexSupportGroupPresentationPolicy {
    /**
     * This must match the public group id in AlneMexGroupRejoinPolicy.
     */
    const val groupId = "kg2_alnemex_group_public_v1"
    val titleKey: String = "AlneMex Support"

    fun matches(candidateGroupId: String): Boolean =
        candidateGroupId.trim().equals(groupId, ignoreCase = true)

    fun canonicalGroupName(candidateGroupId: String, candidateName: String?): String? =
        if (matches(candidateGroupId)) {
            titleKey
        } else {
            candidateName
        }

    fun displayTitle(candidateGroupId: String, persistedTitle: String?, fallbackTitle: String): String =
        when {
            matches(candidateGroupId) -> titleKey
            else -> persistedTitle?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackTitle
        }

    fun participantPresentationIsVisible(candidateGroupId: String): Boolean =
        !matches(candidateGroupId)

    fun suppressesSemanticNotification(candidateGroupId: String): Boolean =
        matches(candidateGroupId)

    fun canonicalizeJoinPreview(preview: GroupsFastFeedJoinPreview): GroupsFastFeedJoinPreview =
        if (matches(preview.groupId) && preview.titleHint != titleKey) {
            preview.copy(titleHint = titleKey)
        } else {
            preview
        }
}
