/*
 * Every completion except RequestSent leads straight into the conversation.
 */
package com.alnemex.android.ui.wallet

internal object ContactCreateCompletionNavigationPolicy {
    fun opensConversation(completion: ContactCreateCompletion): Boolean =
        completion != ContactCreateCompletion.RequestSent
}
