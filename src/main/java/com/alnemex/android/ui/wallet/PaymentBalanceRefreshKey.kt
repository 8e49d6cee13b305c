package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

/**
 * Named predicate that picks out messages that should trigger a balance refresh.
 */
private object PaymentBalanceRefreshKey : Function1<MessageEntity, Boolean> {
    override operator fun invoke(message: MessageEntity): Boolean = isPaymentBalanceRefreshMessage(message)
}

/** A payment row changes the balance; every other message leaves it alone. */
internal fun isPaymentBalanceRefreshMessage(message: MessageEntity): Boolean =
    diagnosticPayloadKind(message.payload, message.payloadType) == "payment"
