/*
 * Lists the chat zero-state wire names in a fixed order, built from GrowthChatZeroState values.
 */
package com.alnemex.android.growth

object GrowthUiStateContract {
    val chatZeroStateWireNames: List<String> = listOf(
        GrowthChatZeroState.Hidden,
        GrowthChatZeroState.SearchEmpty,
        GrowthChatZeroState.PendingInvite,
        GrowthChatZeroState.GrowthEmpty,
        GrowthChatZeroState.NormalChatList,
    ).map { it.wireName }
}
