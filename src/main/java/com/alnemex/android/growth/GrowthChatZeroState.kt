package com.alnemex.android.growth

/** The single visible state selected before the chat-zero panel may render. */
enum class GrowthChatZeroState(val wireName: String) {
    /**
     * wireName is separate from the constant name, so renaming a constant leaves its string
     * unchanged.
     */
    Hidden("hidden"),
    SearchEmpty("searchEmpty"),
    GrowthEmpty("growthEmpty"),
    PendingInvite("pendingInvite"),
    NormalChatList("normalChatList")
}
