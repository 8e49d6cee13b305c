/*
 * Holds a property reference to MessageReceiptEntity's targetTxId so it can be passed as a
 * selector function.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageReceiptEntity

private val chatListReceiptTargetTxId = MessageReceiptEntity::targetTxId
