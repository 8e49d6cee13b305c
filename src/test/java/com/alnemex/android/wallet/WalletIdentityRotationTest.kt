/*
 * Builds a WalletRepository from an in-memory database, a SharedPreferences-backed secure store
 * and a feature configuration with the communication compartment and identity rotation turned on.
 * It then rotates the communication identity. The calls run in this order: create a wallet,
 * prepare the address pools, activate a prepared identity, then ask for the next prepared one.
 * Rotating to the active address itself must throw and leave the active identity as it was. A
 * proper rotation must make the reserved address current, keep the old one as grace and report
 * sequence 1.
 */
package com.alnemex.android.wallet

import android.content.Context
import androidx.room.Room
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.SharedPreferencesSecureWalletPersistence
import com.alnemex.android.data.StoredWalletPayloadJsonCodec
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletIdentityRotationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun communicationIdentityRotatesToAReservedAddressAndKeepsTheOldOneAsGrace() = runBlocking {
        val repository = WalletRepository(
            context = context,
            database = Room.inMemoryDatabaseBuilder(context, AlneMexDatabase::class.java).allowMainThreadQueries().build(),
            store = SecureWalletStore(
                SharedPreferencesSecureWalletPersistence(context.getSharedPreferences("rotation", Context.MODE_PRIVATE)),
                StoredWalletPayloadJsonCodec,
                Unit,
            ),
            walletV2Configuration = WalletV2FeatureConfiguration(
                foundationEnabled = true, mainnetTransactionsEnabled = false, balanceAggregationEnabled = true,
                communicationCompartmentEnabled = true, identityRotationEnabled = true,
            ),
            walletGuardRuntime = WalletGuardRuntime(
                ActiveWalletGuardAuthority(),
                WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(context)),
            ),
        )
        repository.createWallet(CoreNetwork.Testnet)
        // Pools must be prepared before any identity can be taken from them.
        repository.prepareWalletV2CommunicationAddressPools()
        // Whichever address is prepared first becomes active. The next prepared identity must then
        // be a different address.
        val first = repository.activateWalletV2CommunicationIdentity(repository.preparedWalletV2CommunicationIdentity()!!.address)!!
        val next = repository.preparedWalletV2CommunicationIdentity()!!
        assertNotEquals(first.address, next.address)
        val now = System.currentTimeMillis()

        // The harmless mistake: the active identity named as its own replacement is refused.
        val refused = runCatching {
            // After the two addresses come 1L, which returns as the state sequence, then a time
            // one day (86,400,000 ms) after now, then now.
            repository.rotateWalletV2CommunicationIdentity(first.address, first.address, 1L, now + 86_400_000L, now)
        }.exceptionOrNull()
        assertTrue(refused is WalletCommunicationAddressPoolException)
        // The refused rotation leaves the active identity unchanged.
        assertEquals(first, repository.activeWalletV2CommunicationIdentity())

        // The same arguments, but naming the reserved address as the replacement, succeed.
        val rotated = repository.rotateWalletV2CommunicationIdentity(first.address, next.address, 1L, now + 86_400_000L, now)!!
        assertEquals(next.address, rotated.current.address)
        // The previous address remains as the grace identity.
        assertEquals(first.address, rotated.grace?.address)
        assertEquals(1L, rotated.state.sequence)
        // The repository's active identity now matches the rotated current address.
        assertEquals(next.address, repository.activeWalletV2CommunicationIdentity()?.address)
    }
}
