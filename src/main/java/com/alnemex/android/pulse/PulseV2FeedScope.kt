/*
 * Selects which feed a request covers; its lowercased name enters the endpoint identity.
 */
package com.alnemex.android.pulse

enum class PulseV2FeedScope {
    All,
    Following,
    Pinned;

    companion object {
        val userVisibleEntries = listOf(All, Following, Pinned)
    }

    /**
     * Every constant is listed as user visible, so this returns the receiver.
     */
    val userVisibleFallback: PulseV2FeedScope
        get() = if (this in userVisibleEntries) this else All
}
