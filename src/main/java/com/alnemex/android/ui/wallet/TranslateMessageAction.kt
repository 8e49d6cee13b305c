/*
 * Binds one message to the translate callback, giving a no-argument action that calls the callback
 * with that message.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity

private class TranslateMessageAction(
    private val onTranslateMessage: (GroupMessageEntity) -> Unit,
    private val message: GroupMessageEntity
) : () -> Unit {
    override fun invoke() {
        onTranslateMessage(message)
    }
}
