/*
 * Stores an intent with its events in one transaction, then rereads them and checks that the
 * stored rows reproduce the input and that the whole economic group still validates.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

suspend fun PaymentLedgerStore.insertClassifiedEvents(classified: ClassifiedInsert): List<PaymentLedgerEvent> = database.withTransaction {
    // An intent already stored under this hash must equal the new one, so identical re-inserts
    // pass.
    dao.intent(classified.intent.walletRootId, classified.intent.intentSha256)?.let { if (it != classified.intent) storeFail(PaymentLedgerStoreFailure.StorageConflict) }
    dao.insertIntent(classified.intent)
    dao.insertEvents(classified.events.map { it.toEntity() })
    val intents = validatedIntent(classified.intent.walletRootId, classified.intent.intentSha256)
    // Each reread intent's initial state must match the submitted events in order.
    if (intents.map { it.initialState() } != classified.events) storeFail(PaymentLedgerStoreFailure.StorageConflict)
    validateGroup(
        dao.intentsForGroup(classified.intent.walletRootId, classified.intent.economicGroupId),
        dao.eventsForGroup(classified.intent.walletRootId, classified.intent.economicGroupId).map { it.toDomain() },
    )
    intents
}
