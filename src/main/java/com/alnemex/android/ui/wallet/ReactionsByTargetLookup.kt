/*
 * Exposes a reactions map as a function that returns a target id's reactions, or null when absent.
 */
package com.alnemex.android.ui.wallet

private class ReactionsByTargetLookup(
    private val groupReactionsByTargetId: Map<String, List<ChatReactionModel>>
) : (String) -> List<ChatReactionModel>? {
    override fun invoke(targetId: String): List<ChatReactionModel>? {
        return groupReactionsByTargetId[targetId]
    }
}
