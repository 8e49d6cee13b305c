/*
 * Exercises WalletRepository through create, load after a restart, import, switching between saved
 * wallets, delete, logout and unlock. Every repository here is built over the same application
 * database and the same preferences-backed SecureWalletStore. A second repository therefore reads
 * what an earlier one wrote, and that is how a new process is simulated. The guard runtime pairs
 * an ActiveWalletGuardAuthority with a revision ledger over the same context. The guarded flag
 * only sets the safety policy's isEnabled, and the last test runs its steps with it both off and
 * on.
 */
package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.SharedPreferencesSecureWalletPersistence
import com.alnemex.android.data.StoredWalletPayloadJsonCodec
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.ui.wallet.AlneMexStartupWalletProbe
import com.alnemex.android.ui.wallet.resolveAlneMexStartupWallet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletRepositoryLifecycleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Shared by every repository this class builds, so wallets written by one instance are found
     * by the next.
     */
    private val database = AlneMexDatabaseProvider.get(context)
    // The Android keystore is not in the JVM, so the wallet payload is kept with the plain JSON codec.
    private val store = SecureWalletStore(
        SharedPreferencesSecureWalletPersistence(context.getSharedPreferences("wallet-test", Context.MODE_PRIVATE)),
        StoredWalletPayloadJsonCodec,
        Unit,
    )

    /**
     * Builds a fresh repository over the shared context, database and store. guarded defaults to
     * false and is passed straight through as WalletGuardSafetyPolicy.isEnabled.
     */
    private fun repository(guarded: Boolean = false) = WalletRepository(
        context,
        database,
        WalletGuardRuntime(
            ActiveWalletGuardAuthority(),
            WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(context)),
            object : WalletGuardSafetyPolicy { override val isEnabled = guarded },
        ),
        store,
        Unit,
    )

    @Test
    fun createdWalletIsLoadedAtTheNextStartAndRevealsItsPhrase() = runBlocking {
        // The non-null assertion fails the test right here if creation returns null.
        val created = repository().createWallet()!!
        // Ties the stored summary to the phrase: its address must equal what the native core
        // derives from the returned mnemonic with the default network.
        assertEquals(NativeAlneMexCore.deriveWalletMaterial(created.mnemonic).address, created.summary.address)

        // A new process: the startup probe runs restore recovery, then loads the stored wallet.
        val restarted = repository()
        val probe = resolveAlneMexStartupWallet(context, restarted, attempt = 0)
        // The cast fails the test for any probe result other than Ready.
        assertEquals(created.summary, (probe as AlneMexStartupWalletProbe.Ready).wallet)
        assertEquals(created.mnemonic, restarted.revealMnemonic())
        // The Room row holds the same address as the secure store's summary, so the two stores
        // agree after a restart.
        assertEquals(created.summary.address, database.walletDao().getWallet()?.address)
    }

    @Test
    fun importNormalizesThePhraseReusesAnArchivedWalletAndRefusesABrokenPhrase() = runBlocking {
        val repository = repository()
        val mnemonic = NativeAlneMexCore.generateMnemonic()
        // Adds spaces around the phrase, uppercases it and turns every single space into a space
        // plus tab, so "alpha beta" becomes "  ALPHA \tBETA ". The import must still return the
        // original lowercase, single-spaced phrase.
        val typed = "  " + mnemonic.uppercase().replace(" ", " \t") + " "
        val imported = repository.importWallet(typed, CoreNetwork.Testnet)!!
        assertEquals(mnemonic, imported.mnemonic)
        assertEquals(NativeAlneMexCore.deriveWalletMaterial(mnemonic, CoreNetwork.Testnet).address, imported.summary.address)

        // Importing the phrase again after another wallet took over brings back the archived one as it was.
        repository.createWallet(CoreNetwork.Testnet)
        // Equality covers the whole result, mnemonic and summary, and the loadWallet check after
        // it shows the earlier wallet is active again.
        assertEquals(imported, repository.importWallet(mnemonic, CoreNetwork.Testnet))
        assertEquals(imported.summary, repository.loadWallet())

        // Only the last word is replaced, and importWallet must refuse the result with
        // IllegalArgumentException.
        val broken = mnemonic.substringBeforeLast(' ') + " kaspa"
        assertTrue(runCatching { repository.importWallet(broken) }.exceptionOrNull() is IllegalArgumentException)
        // The refused import leaves the previously active wallet in place.
        assertEquals(imported.summary, repository.loadWallet())
    }

    @Test
    fun savedWalletsSwitchAndDeletingTheActiveOneKeepsTheOther() = runBlocking {
        val repository = repository()
        val first = repository.createWallet()!!.summary
        val second = repository.createWallet()!!.summary
        // Compared as sets, so the order of savedWalletSummaries does not matter.
        assertEquals(setOf(first, second), repository.savedWalletSummaries().toSet())
        // The wallet created last is the active one.
        assertEquals(second, repository.loadWallet())

        assertEquals(first, repository.activateSavedWallet(first.address))
        assertEquals(first, repository.loadWallet())
        // An address with no saved wallet throws IllegalArgumentException rather than returning
        // null.
        assertTrue(runCatching { repository.activateSavedWallet("kaspa:qunknown") }.exceptionOrNull() is IllegalArgumentException)

        // first is active at this point, so deleteWallet removes it, leaves no active wallet, and
        // keeps second as the only saved entry.
        repository.deleteWallet()
        assertNull(repository.loadWallet())
        assertEquals(listOf(second), repository.savedWalletSummaries())
    }

    @Test
    fun logoutHidesTheWalletAndItsPhraseUntilUnlockOnBothGuardPaths() = runBlocking {
        // Each pass gets a fresh repository, with the guard policy off and then on.
        for (guarded in listOf(false, true)) {
            val repository = repository(guarded)
            val created = repository.createWallet()!!
            // Logout hides both the wallet and its phrase, yet hasStoredWallet stays true because
            // the payload is still kept.
            repository.logoutWallet()
            assertNull(repository.loadWallet())
            assertNull(repository.revealMnemonic())
            assertTrue(repository.hasStoredWallet())

            // unlockStoredWallet returns the logged-out wallet's summary, and the phrase becomes
            // readable again.
            assertEquals(created.summary, repository.unlockStoredWallet())
            assertEquals(created.mnemonic, repository.revealMnemonic())
            repository.deleteWallet()
            assertNull(repository.loadWallet())
            // Checks only that the first saved entry, if there is one, is not the deleted wallet.
            assertNotEquals(created.summary, repository.savedWalletSummaries().firstOrNull())
        }
    }
}
