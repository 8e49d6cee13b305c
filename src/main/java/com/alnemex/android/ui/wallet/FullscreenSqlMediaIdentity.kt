/*
 * Identifies a media item by kind, id and revision, and flattens them into a single string key.
 */
package com.alnemex.android.ui.wallet

data class FullscreenSqlMediaIdentity(
    val sourceKind: String,
    val sourceId: String,
    val sourceRevision: String,
) {
    fun saveableKey(): String = buildString {
        appendLengthPrefixed(sourceKind)
        appendLengthPrefixed(sourceId)
        appendLengthPrefixed(sourceRevision)
    }

    /**
     * The length prefix keeps parts apart: ("a:b","c","") gives 3:a:b1:c0: while ("a","b:c","")
     * gives 1:a3:b:c0:.
     */
    private fun StringBuilder.appendLengthPrefixed(value: String) {
        append(value.length)
        append(':')
        append(value)
    }
}
