/*
 * Builds cache keys for timeline presentation scopes, normalized so equivalent requests compare
 * equal as data class instances. Scope kind and source kinds are trimmed and lowercased with a
 * fixed locale, while scope id is only trimmed, so its case still matters.
 */
package com.alnemex.android.db

import java.util.Locale

internal data class TimelinePresentationScopeRetentionKey(
    val scopeKind: String,
    val scopeId: String,
    val sourceKinds: List<String>,
    val limit: Int,
    val includeControlRows: Boolean,
) {
    companion object {
        /**
         * Source kinds [" Feed", "feed", "", "Alpha"] become ["alpha", "feed"]: blanks are
         * dropped, duplicates merged and the result sorted, so input order never changes the key.
         */
        fun normalized(
            scopeKind: String,
            scopeId: String,
            sourceKinds: List<String>,
            limit: Int,
            includeControlRows: Boolean,
        ): TimelinePresentationScopeRetentionKey =
            TimelinePresentationScopeRetentionKey(
                scopeKind = scopeKind.trim().lowercase(Locale.US),
                scopeId = scopeId.trim(),
                sourceKinds = sourceKinds
                    .map { sourceKind -> sourceKind.trim().lowercase(Locale.US) }
                    .filter(String::isNotEmpty)
                    .distinct()
                    .sorted(),
                limit = limit,
                includeControlRows = includeControlRows,
            )
    }
}
