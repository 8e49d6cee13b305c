package com.alnemex.android.ui.wallet

object AlneMexStableTabSaveableStatePolicy {
    private const val keyPrefix = "alnemex-home-tab:"
    /**
     * Blank names throw. For example, "Chats" yields "alnemex-home-tab:Chats".
     */
    fun key(stableTabName: String): String {
        require(stableTabName.isNotBlank()) { "Stable tab name must not be blank" }
        return keyPrefix + stableTabName
    }
}
