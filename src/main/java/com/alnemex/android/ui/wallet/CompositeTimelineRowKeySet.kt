/*
 * Views the union of two key sets as one read-only set without building a new one; a key present
 * in both is counted and iterated only once, base keys first.
 */
package com.alnemex.android.ui.wallet

import kotlin.collections.AbstractSet

internal class CompositeTimelineRowKeySet(
    private val base: Set<String>,
    private val additions: Set<String>,
) : AbstractSet<String>() {
    override val size: Int
        get() = base.size + additions.count { it !in base }

    override fun contains(element: String): Boolean = element in base || element in additions

    override fun iterator(): Iterator<String> =
        sequence {
            yieldAll(base)
            additions.forEach { if (it !in base) yield(it) }
        }.iterator()

    // Identity-based equality instead of the element-wise equality of Set.
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun equals(other: Any?): Boolean = this === other
}
