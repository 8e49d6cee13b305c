/*
 * A private wrapper that forwards to resolveExactSweepPayment, converting the minimum balance from
 * Long to unsigned.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity

/**
 * A negative minimumBalance wraps to a very large unsigned value through toULong.
 */
private suspend fun ChatSendUseCase.resolveExactSweep(
    wallet: StoredWallet,
    entity: ConversationEntity,
    note: String,
    createdAtMillis: Long,
    minimumBalance: Long
): ResolvedExactSweepPayment =
    resolveExactSweepPayment(wallet, entity, note, createdAtMillis, minimumBalance.toULong())
