/*
 * Empties backup owners, chat bindings, deliveries, history and contacts in one transaction, so a
 * failure partway leaves none cleared.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.clearAll() {
    database.withTransaction {
        dao.clearBackupOwners()
        dao.clearChatBindings()
        dao.clearDeliveries()
        dao.clearHistory()
        dao.clearContacts()
    }
}
