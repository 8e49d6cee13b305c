/*
 * Dispatch results: Sent carries the send's conversation id and completion; Preview and Ignored
 * carry no data.
 */
package com.alnemex.android.ui.wallet

sealed interface GrowthPublicContactDispatchOutcome {
    data class Sent(
        val conversationId: String,
        val completion: ContactCreateCompletion,
    ) : GrowthPublicContactDispatchOutcome

    data object Preview : GrowthPublicContactDispatchOutcome
    data object Ignored : GrowthPublicContactDispatchOutcome
}
