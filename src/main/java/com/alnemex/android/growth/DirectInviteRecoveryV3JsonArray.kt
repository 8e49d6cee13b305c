/*
 * Immutable JSON array value. The constructor copies the given list and wraps the copy as
 * unmodifiable, so later edits to the caller's list are not seen. Equality, hashing and toString
 * all use that frozen copy.
 */
package com.alnemex.android.growth

import java.util.Collections

class DirectInviteRecoveryV3JsonArray internal constructor(values: List<DirectInviteRecoveryV3JsonValue>) :
    DirectInviteRecoveryV3JsonValue,
    Iterable<DirectInviteRecoveryV3JsonValue> {
    private val frozenValues: List<DirectInviteRecoveryV3JsonValue> =
        Collections.unmodifiableList(ArrayList(values))
    val size: Int get() = frozenValues.size

    /**
     * Indexes straight into the list, so an out-of-range index throws IndexOutOfBoundsException.
     */
    operator fun get(index: Int): DirectInviteRecoveryV3JsonValue = frozenValues[index]
    internal fun values(): List<DirectInviteRecoveryV3JsonValue> = frozenValues
    override fun iterator(): Iterator<DirectInviteRecoveryV3JsonValue> = frozenValues.iterator()
    override fun equals(other: Any?): Boolean =
        other is DirectInviteRecoveryV3JsonArray && frozenValues == other.frozenValues
    override fun hashCode(): Int = frozenValues.hashCode()
    override fun toString(): String = frozenValues.toString()
}
