/*
 * Builds consumer identities whose only state is one prefixed string key, so inputs that normalize
 * alike give equal, hashable data-class instances. The private constructor sends every instance
 * through one of the three factories. Each factory uses its own prefix, so keys from different
 * factories cannot collide.
 */
package com.alnemex.android.db

/**
 * Ownership identity for gallery-driven presentation demand.
 *
 * `stableKey` is built from trimmed, lower-cased scope parts.
 */
data class TimelinePresentationGalleryConsumer private constructor(
    val stableKey: String,
) {
    companion object {
        fun timelineScope(
            scopeKind: String,
            scopeId: String,
        ): TimelinePresentationGalleryConsumer = TimelinePresentationGalleryConsumer(
            stableKey = "timeline:${normalizedTimelineScopeKey(scopeKind, scopeId)}",
        )

        fun mediaArchiveScope(
            scopeKind: String,
            scopeId: String,
        ): TimelinePresentationGalleryConsumer = TimelinePresentationGalleryConsumer(
            stableKey = "media-archive-scope:${normalizedTimelineScopeKey(scopeKind, scopeId)}",
        )

        /**
         * Order, case and duplicates in sourceKinds don't matter, and blank kinds are dropped: ["
         * Chat", "chat", "Call"] gives "media-archive-across:call,chat:all-chats", and an empty
         * collection gives "media-archive-across::all-chats".
         */
        fun mediaArchiveAcross(
            sourceKinds: Collection<String>,
            selectedGalleryScope: String = "all-chats",
        ): TimelinePresentationGalleryConsumer = TimelinePresentationGalleryConsumer(
            stableKey = listOf(
                "media-archive-across",
                sourceKinds
                    .asSequence()
                    .map { it.trim().lowercase(java.util.Locale.US) }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .sorted()
                    .joinToString(","),
                selectedGalleryScope.trim().lowercase(java.util.Locale.US),
            ).joinToString(":"),
        )

        /**
         * Only the kind is lower-cased; the id is trimmed but keeps its case, so ("Group ", " AbC
         * ") gives "group:AbC". Locale.US keeps lower-casing independent of the device locale.
         */
        private fun normalizedTimelineScopeKey(
            scopeKind: String,
            scopeId: String,
        ): String = "${scopeKind.trim().lowercase(java.util.Locale.US)}:${scopeId.trim()}"
    }
}
