/*
 * Decides which newly appended chat text bubbles should play an insertion animation. resolve gets
 * the appended plain-text keys from eligibleKeys. Every eligible inbound bubble animates, but
 * outbound bubbles are capped at the number of local send requests not yet handled or retired. It
 * also returns the new handled counter, which the caller passes back as lastHandledRequest on the
 * next call.
 */
package com.alnemex.android.ui.wallet

internal object ChatLocalTextBubbleInsertionPolicy {
    fun resolve(
        request: Int,
        lastHandledRequest: Int,
        retirementRequest: Int,
        previousOrderedKeys: List<String>?,
        currentCandidates: List<ChatLocalTextBubbleInsertionCandidate>,
        isSceneActive: Boolean,
        isUserInteracting: Boolean,
    ): ChatLocalTextBubbleInsertionResolution {
        // Requests at or below lastHandledRequest, or at or below the retirement mark (capped at
        // request), no longer animate. For example, request 5, last handled 2 and retirement 3
        // give 3 superseded, leaving 2 sends that may animate.
        val supersededRequest = maxOf(lastHandledRequest, minOf(retirementRequest, request))
        val uncancelledLocalSends = (request - supersededRequest).coerceAtLeast(0)
        val eligibleKeys =
            eligibleKeys(
                previousOrderedKeys = previousOrderedKeys,
                currentCandidates = currentCandidates,
                isSceneActive = isSceneActive,
                isUserInteracting = isUserInteracting,
            )
        val eligibleCandidates = currentCandidates.filter { it.key in eligibleKeys }
        val inboundKeys = eligibleCandidates.asSequence().filterNot { it.isOutbound }.map { it.key }.toList()
        val localOutboundKeys =
            eligibleCandidates.asSequence()
                .filter { it.isOutbound }
                .take(uncancelledLocalSends)
                .map { it.key }
                .toList()
        // All eligible inbound keys animate; outbound keys only up to the number of unhandled local sends.
        return ChatLocalTextBubbleInsertionResolution(
            animatedKeys = (inboundKeys + localOutboundKeys).toSet(),
            handledRequest = supersededRequest + localOutboundKeys.size,
        )
    }

    fun eligibleKeys(
        previousOrderedKeys: List<String>?,
        currentCandidates: List<ChatLocalTextBubbleInsertionCandidate>,
        isSceneActive: Boolean,
        isUserInteracting: Boolean,
    ): Set<String> {
        // A null baseline, an inactive scene, user interaction in progress or an empty candidate
        // list each mean nothing animates.
        if (previousOrderedKeys == null || !isSceneActive || isUserInteracting || currentCandidates.isEmpty()) {
            return emptySet()
        }
        val previous = previousOrderedKeys
        val appended =
            if (previous.isEmpty()) {
                // An empty baseline treats every current candidate as appended.
                currentCandidates
            } else {
                // Only candidates after the last one already in the baseline count as appended.
                val previousSet = previous.toHashSet()
                // For example, baseline [a, b] and current [a, b, c, d] give anchor 1, so c and d
                // count as appended. If no current key is in the baseline, nothing does.
                val anchorIndex = currentCandidates.indexOfLast { it.key in previousSet }
                if (anchorIndex < 0) {
                    emptyList()
                } else {
                    currentCandidates.drop(anchorIndex + 1)
                }
            }
        // Candidates that are not plain text never animate, even when they were appended.
        return appended.asSequence()
            .filter { it.isPlainText }
            .map { it.key }
            .toSet()
    }
}
