/*
 * Stateless selector that maps a message receipt to its targetTxId, usable as a Function1.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageReceiptEntity

private object MessageReceiptTargetTxId : Function1<MessageReceiptEntity, String> {
    override operator fun invoke(receipt: MessageReceiptEntity): String = receipt.targetTxId
}
