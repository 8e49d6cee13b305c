/*
 * Runs the node client, the contact-request balance checker and the indexer chat client against
 * servers started by startStandIns, using a Testnet wallet. Each test gets a fresh activity, the
 * started servers, a repository and a newly created wallet, and the servers are closed afterwards.
 * The tests fund the wallet through the ledger. They then read balances back, submit a signed
 * contextual message, find it through the indexer, and see a spend of an unknown output refused.
 */
package com.alnemex.android.wallet

import androidx.activity.ComponentActivity
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.startStandIns
import com.alnemex.android.ui.wallet.ContactRequestKasBalanceState
import com.alnemex.android.ui.wallet.createContactRequestKasBalanceChecker
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's node, gateway and indexer clients against the stand-ins (stubs/servers), with a Testnet wallet. */
@RunWith(RobolectricTestRunner::class)
class KaspaNodeStandInTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val standIns = startStandIns(activity)
    private val repository = WalletRepository(activity)
    /**
     * createWallet suspends, so runBlocking makes the wallet during construction. The !! fails the
     * test if creation returns null.
     */
    private val wallet = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }

    @After
    fun stop() = standIns.close()

    @Test
    fun aFundedTestnetWalletPassesTheContactRequestBalanceCheck() = runBlocking {
        val checker = createContactRequestKasBalanceChecker(repository)
        // Before funding, the ledger holds nothing for the new address.
        assertEquals(ContactRequestKasBalanceState.Insufficient, checker.check(wallet))
        standIns.ledger.fund(wallet.address, 50_000_000L)
        assertEquals(ContactRequestKasBalanceState.Funded, checker.check(wallet))
        // A default KaspaGrpcNodeClient reads the same ledger, and its UTXOs sum to the funded
        // 50,000,000 sompi.
        assertEquals(50_000_000UL, KaspaGrpcNodeClient().fetchUtxos(wallet.address).sumOf { it.amountSompi })
    }

    @Test
    fun aContextualTextIsAcceptedByTheNodeAndListedByTheIndexer() = runBlocking {
        standIns.ledger.fund(wallet.address, 50_000_000L)
        val node = KaspaGrpcNodeClient()
        // The peer is a new Testnet identity, and only its public key is used as the recipient.
        val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)
        val key = repository.loadStoredWallet()!!.privateKeyHex
        // The transaction spends the wallet's current UTXOs, signed with the stored private key,
        // to the peer key under the alias kbrtest.
        val tx = NativeAlneMexCore.buildSignedContextualMessageTransaction(key, wallet.address, peer.publicKeyHex, "kbrtest", "hello chain", node.fetchUtxos(wallet.address))
        val txId = node.submitTransaction(tx)
        // The node answers with the same id that the client computed when it built the
        // transaction.
        assertEquals(tx.transactionIdHex, txId)
        // The indexer finds the message by transaction id for the sender address. The !! fails the
        // test if nothing is listed.
        val listed = IndexerChatClient().fetchContextualMessageByTxId(txId, wallet.address)!!
        assertEquals(wallet.address, listed.sender)
        assertEquals("kbrtest", listed.alias)
        // The change came back to the wallet as a new output, less the fee.
        val left = node.fetchUtxos(wallet.address)
        assertTrue(left.all { it.transactionIdHex == txId } && left.sumOf { it.amountSompi } < 50_000_000UL)

        // Spending an output that the node never had is refused with the node's text.
        val again = NativeAlneMexCore.buildSignedContextualMessageTransaction(key, wallet.address, peer.publicKeyHex, "kbrtest", "again", listOf(left.first().copy(transactionIdHex = "ab".repeat(32))))
        val refused = runCatching { node.submitTransaction(again) }.exceptionOrNull()
        // The exception's toString is the assert message, so a wrong exception type shows up in
        // the report.
        assertTrue(refused.toString(), refused is IOException && "is an orphan where orphan is disallowed" in refused.message.orEmpty())
    }

}
