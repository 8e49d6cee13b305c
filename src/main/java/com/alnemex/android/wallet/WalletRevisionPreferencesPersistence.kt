/*
 * Key-value store: lists all entries, tests for a key, commits nullable values.
 */
package com.alnemex.android.wallet

interface WalletRevisionPreferencesPersistence {
    fun all(): Map<String, *>

    fun contains(key: String): Boolean

    fun commit(updates: Map<String, Long?>): Boolean
}
