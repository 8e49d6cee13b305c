/*
 * Checks that DirectChatLocalAuthorityController hands out a token only for the wallet row
 * currently stored, and that mutate runs its block only while that same row stands. An in-memory
 * Room database holds the wallet table. Rows are built from freshly generated mainnet wallet
 * material, so each call to row yields a different address.
 */
package com.alnemex.android.wallet

import androidx.room.Room
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DirectChatLocalAuthorityControllerTest {
    @Test
    fun tokenWritesOnlyWhileItsWalletRowStands() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        try {
            // The creation time is the only input the caller picks. The address and key come from
            // a new mnemonic on every call.
            fun row(createdAtMillis: Long): WalletEntity {
                val material = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Mainnet)
                return WalletEntity(material.address, material.publicKeyHex, "mainnet", createdAtMillis)
            }
            val opened = row(1_000L)
            database.walletDao().upsert(opened)
            // The lambda returning null is the controller's only constructor argument here.
            val controller = DirectChatLocalAuthorityController { null }

            // The harmless mistake: the chat was opened for another address.
            assertNull(controller.captureCurrent(database, expectedWalletAddress = "kaspa:qother"))

            // The expected address is given uppercased and padded with spaces and still matches
            // the stored row.
            val token = requireNotNull(controller.captureCurrent(database, " ${opened.address.uppercase()} "))
            // While the row is unchanged, the block runs and mutate returns its value.
            assertEquals("written", controller.mutate(database, token, "rejected") { "written" })

            // Switching to another wallet replaces the row; the old token no longer writes.
            database.walletDao().clear()
            database.walletDao().upsert(row(2_000L))
            var ran = false
            // After clear and a new upsert, the old token no longer matches. The fallback
            // "rejected" comes back, and the flag below proves the block never ran.
            assertEquals("rejected", controller.mutate(database, token, "rejected") { ran = true; "written" })
            assertEquals(false, ran)
        } finally {
            database.close()
        }
    }
}
