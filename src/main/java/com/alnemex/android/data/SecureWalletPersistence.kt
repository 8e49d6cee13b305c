/*
 * The key-value storage contract for wallet data: typed reads, a full snapshot through all, and
 * batch writes through commit, which reports success.
 */
package com.alnemex.android.data

interface SecureWalletPersistence {
    fun getString(key: String): String?
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun contains(key: String): Boolean
    fun all(): Map<String, *>
    fun commit(updates: Map<String, Any?>): Boolean
}
