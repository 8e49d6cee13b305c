/*
 * Message callback that does nothing with the message it receives.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

private object NoOpMessageHandlerTwo : (MessageEntity) -> Unit { override fun invoke(it: MessageEntity) {} }
