/*
 * Picks the newest inbound entry key for a text handoff, or null.
 */
package com.alnemex.android.ui.wallet

internal object ChatPeerActivityTextHandoffPolicy {
    /**
     * Returns null unless a session is active and the key is animated, differs from the anchor
     * key, and is not yet consumed.
     */
    fun handoffKey(
        isHandoffSessionActive: Boolean,
        activityAnchorInboundEntryKey: String?,
        newestInboundEntryKey: String?,
        animatedKeys: Set<String>,
        consumedEntryKey: String?,
    ): String? =
        newestInboundEntryKey?.takeIf { key ->
            isHandoffSessionActive &&
                key != activityAnchorInboundEntryKey &&
                key in animatedKeys &&
                key != consumedEntryKey
        }
}
