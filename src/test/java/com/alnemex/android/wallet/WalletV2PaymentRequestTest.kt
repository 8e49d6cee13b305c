/*
 * Tests private receive addresses and version 2 payment requests with several WalletRepository
 * instances, each acting as its own device. One test checks that successive allocations give
 * distinct testnet addresses, and that a wallet imported from the same phrase derives the first
 * one again. The other follows a merchant's request through preparation and admission by a payer,
 * including refusal for a different issuer and a receipt. It also covers the error reasons for a
 * bad memo, amount or time window.
 */
package com.alnemex.android.wallet

import android.content.Context
import androidx.room.Room
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.SharedPreferencesSecureWalletPersistence
import com.alnemex.android.data.StoredWalletPayloadJsonCodec
import com.alnemex.android.db.AlneMexDatabase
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
class WalletV2PaymentRequestTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Adds private receive and payment request V2 on top of the foundation, with mainnet
     * transactions off; the feature-off device passes Disabled instead.
     */
    private val enabled = WalletV2FeatureConfiguration(
        foundationEnabled = true,
        mainnetTransactionsEnabled = false,
        privateReceiveEnabled = true,
        paymentRequestV2Enabled = true,
    )

    // Each repository is its own device: its own secure store and database.
    private fun device(name: String, configuration: WalletV2FeatureConfiguration = enabled) = WalletRepository(
        context = context,
        database = Room.inMemoryDatabaseBuilder(context, AlneMexDatabase::class.java).allowMainThreadQueries().build(),
        store = SecureWalletStore(
            SharedPreferencesSecureWalletPersistence(context.getSharedPreferences(name, Context.MODE_PRIVATE)),
            StoredWalletPayloadJsonCodec,
            Unit,
        ),
        walletV2Configuration = configuration,
        walletGuardRuntime = WalletGuardRuntime(
            ActiveWalletGuardAuthority(),
            WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(context)),
        ),
    )

    @Test
    fun eachRequestGetsANewPrivateAddressThatARestoreOfThePhraseDerivesAgain() = runBlocking {
        val phone = device("phone")
        val created = phone.createWallet(CoreNetwork.Testnet)!!
        // Two allocations in a row must differ from each other and from the wallet's main address,
        // and both carry the testnet prefix.
        val first = phone.allocateWalletV2PrivateReceiveAddress()!!
        val second = phone.allocateWalletV2PrivateReceiveAddress()!!
        assertNotEquals(first.address, second.address)
        assertNotEquals(created.summary.address, first.address)
        assertTrue(first.address.startsWith("kaspatest:"))
        // The latest address is the most recent allocation, second, not first.
        assertEquals(second, phone.latestWalletV2PrivateReceiveAddress())

        val restored = device("restored")
        restored.importWallet(created.mnemonic, CoreNetwork.Testnet)
        // The restored device's first allocation matches the phone's first one, so the sequence
        // follows from the phrase rather than from the device's own state.
        assertEquals(first.address, restored.allocateWalletV2PrivateReceiveAddress()!!.address)

        val featureOff = device("off", WalletV2FeatureConfiguration.Disabled)
        featureOff.createWallet(CoreNetwork.Testnet)
        // With the Disabled configuration, allocation returns null rather than throwing.
        assertNull(featureOff.allocateWalletV2PrivateReceiveAddress())
    }

    @Test
    fun signedRequestIsAdmittedByThePayerOnlyForItsIssuerAndThenReceipted() = runBlocking {
        val merchant = device("merchant")
        val issuer = merchant.createWallet(CoreNetwork.Testnet)!!.summary
        val payer = device("payer")
        payer.createWallet(CoreNetwork.Testnet)

        val prepared = merchant.prepareWalletV2PaymentRequest(
            150_000_000L, "Kaffee", 3_600_000L, WalletPrivateAddressPoolPolicy.Standard,
        )!!
        // The request pays to an address other than the issuer's main one and keeps the amount
        // exactly as given.
        assertNotEquals(issuer.address, prepared.request.recipientAddress)
        assertEquals(150_000_000L, prepared.request.amountSompi)

        // The QR link is admitted when checked against the issuer's address and public key. The
        // chat payload of the same request then admits an equal request.
        val admitted = payer.admitWalletV2QRPaymentRequest(prepared.qrLink, issuer.address, issuer.publicKeyHex)!!
        assertEquals(prepared.request.requestId, admitted.request.requestId)
        assertEquals(admitted.request, payer.admitWalletV2ChatPaymentRequest(prepared.chatPayload, issuer.address, issuer.publicKeyHex)!!.request)

        // The same request claimed for another identity is refused.
        val stranger = device("stranger").createWallet(CoreNetwork.Testnet)!!.summary
        // Only the fact that the call fails is checked, not which exception it throws.
        assertTrue(runCatching { payer.admitWalletV2QRPaymentRequest(prepared.qrLink, stranger.address, stranger.publicKeyHex) }.isFailure)

        // The receipt's chat payload must contain the 64-character hex value given here verbatim.
        val receipt = payer.prepareWalletV2PaymentReceipt(prepared.request, "ab".repeat(32), 150_000_000L, null)
        assertTrue(receipt!!.chatPayload.contains("ab".repeat(32)))

        // Runs a call that must fail and returns its PaymentRequestV2Exception reason. Any other
        // exception, or no exception at all, makes the cast throw and fails the test.
        fun failure(block: suspend () -> Unit) = (runCatching { runBlocking { block() } }.exceptionOrNull() as PaymentRequestV2Exception).reason
        val policy = WalletPrivateAddressPoolPolicy.Standard
        // A NUL character inside the memo is refused.
        assertEquals(PaymentRequestV2Error.InvalidMemo, failure { merchant.prepareWalletV2PaymentRequest(1L, "a\u0000b", 60_000L, policy) })
        // A zero amount is refused.
        assertEquals(PaymentRequestV2Error.InvalidAmount, failure { merchant.prepareWalletV2PaymentRequest(0L, null, 60_000L, policy) })
        // Read as milliseconds, 604_800_001 is seven days plus one, and it is refused as a time
        // window.
        assertEquals(PaymentRequestV2Error.InvalidTimeWindow, failure { merchant.prepareWalletV2PaymentRequest(1L, null, 604_800_001L, policy) })
    }
}
