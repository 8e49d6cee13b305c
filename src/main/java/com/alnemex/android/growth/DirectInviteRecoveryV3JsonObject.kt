/*
 * Immutable JSON object value. The constructor copies the entries and wraps them as unmodifiable,
 * and the keys, lookups, equality and toString all read that frozen copy.
 */
package com.alnemex.android.growth

import java.util.Collections

class DirectInviteRecoveryV3JsonObject internal constructor(entries: Map<String, DirectInviteRecoveryV3JsonValue>) : DirectInviteRecoveryV3JsonValue {
    /**
     * The LinkedHashMap copy keeps the caller's insertion order for keys and toString. Equality
     * still ignores order, because Map equality compares only the entries.
     */
    private val frozenEntries: Map<String, DirectInviteRecoveryV3JsonValue> =
        Collections.unmodifiableMap(LinkedHashMap(entries))
    val keys: Set<String> get() = frozenEntries.keys

    operator fun get(key: String): DirectInviteRecoveryV3JsonValue? = frozenEntries[key]
    internal fun entries(): Map<String, DirectInviteRecoveryV3JsonValue> = frozenEntries
    override fun equals(other: Any?): Boolean =
        other is DirectInviteRecoveryV3JsonObject && frozenEntries == other.frozenEntries
    override fun hashCode(): Int = frozenEntries.hashCode()
    override fun toString(): String = frozenEntries.toString()
}
