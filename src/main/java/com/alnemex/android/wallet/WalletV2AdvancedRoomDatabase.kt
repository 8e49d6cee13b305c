/*
 * Ties a Room database to the persistence gate: it registers on init and unregisters on close,
 * even if close throws. It pairs every gate entry in beginTransaction with an exit in
 * endTransaction. A thread-local stack records, for each nested transaction, whether the gate was
 * entered, and endTransaction pops it in LIFO order.
 */
package com.alnemex.android.wallet

import androidx.room.DatabaseConfiguration
import androidx.room.RoomDatabase
import java.util.ArrayDeque

abstract class WalletV2AdvancedRoomDatabase : RoomDatabase() {
    // Per nested transaction, whether beginTransaction entered the persistence gate.
    private val enteredTransactions = ThreadLocal.withInitial { ArrayDeque<Boolean>() }

    override fun init(configuration: DatabaseConfiguration) {
        super.init(configuration)
        WalletV2AdvancedPersistenceGate.register(this, configuration.name)
    }

    override fun beginTransaction() {
        val entered = WalletV2AdvancedPersistenceGate.enterTransaction(this)
        try {
            super.beginTransaction()
            // The flag is pushed only after super succeeds, so a failed begin leaves the stack
            // unchanged and releases the gate entry.
            requireNotNull(enteredTransactions.get()).addLast(entered)
        } catch (error: Throwable) {
            if (entered) WalletV2AdvancedPersistenceGate.exitTransaction()
            throw error
        }
    }

    override fun endTransaction() {
        val entered = requireNotNull(enteredTransactions.get()).removeLast()
        try {
            super.endTransaction()
        } finally {
            if (entered) WalletV2AdvancedPersistenceGate.exitTransaction()
        }
    }

    override fun close() {
        try {
            super.close()
        } finally {
            WalletV2AdvancedPersistenceGate.unregister(this)
        }
    }
}
