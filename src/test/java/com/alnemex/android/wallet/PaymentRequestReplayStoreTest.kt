/*
 * Walks a signed mainnet payment request through PaymentRequestReplayStore in an in-memory Room
 * database: admission, a repeated admission, marking it paid and a conflicting receipt. The
 * request is created and signed with a freshly generated wallet and validated one millisecond
 * after its creation time. Each later step uses a later timestamp. Records are addressed by root
 * id, direction, identity address and request id.
 */
package com.alnemex.android.wallet

import androidx.room.Room
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentRequestReplayStoreTest {
    @Test
    fun signedRequestIsAdmittedOncePaidOnceAndResendIsDuplicate() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AlneMexDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        try {
            val wallet = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Mainnet)
            val now = 1_700_000_000_000L
            // The request asks for 150,000,000 sompi and expires one hour (3,600,000 ms) after
            // now. It is signed over raw UTF-8 with the wallet's Schnorr key.
            val request = PaymentRequestV2Service().createRequest(
                network = CoreNetwork.Mainnet,
                recipientAddress = wallet.address,
                amountSompi = 150_000_000L,
                memo = "Kaffee",
                createdAtMillis = now,
                expiresAtMillis = now + 3_600_000L,
                identityAddress = wallet.address,
                identityPublicKeyHex = wallet.publicKeyHex,
                signer = { NativeAlneMexCore.signRawUtf8Schnorr(wallet.privateKeyHex, it) },
            )
            // Validation receives the expected identity address and public key, the check time and
            // the native crypto. The check time lies inside the one-hour window.
            val validated = ValidatedPaymentRequestV2.validate(
                request, wallet.address, wallet.publicKeyHex, now + 1L, NativePaymentRequestV2Crypto,
            )
            val store = PaymentRequestReplayStore(database)
            // The root is written in upper case here, and the case is changed again below.
            val root = "6F1C2A0E-3B4D-4C5E-8F60-718293A4B5C6"
            val inbound = PaymentRequestDirection.Inbound

            assertEquals(PaymentRequestAdmission.Accepted, store.admit(root, inbound, validated, now + 1L))
            // Given lowercased and padded with spaces, the root still names the same record, so
            // the second admission is Duplicate.
            assertEquals(PaymentRequestAdmission.Duplicate, store.admit(" ${root.lowercase()} ", inbound, validated, now + 2L))

            val txId = "ab".repeat(32)
            // The request is marked paid by transaction id ab repeated 32 times.
            store.markPaid(root, inbound, request.identityAddress, request.requestId, txId, now + 3L)
            assertEquals(PaymentRequestReplayState.Paid, store.record(root, inbound, request.identityAddress, request.requestId)?.state)

            // The harmless mistake: the receipt of another transaction arrives for the paid request.
            val conflict = assertThrows(PaymentRequestReplayException::class.java) {
                // assertThrows takes a plain lambda, so the suspending call needs its own
                // runBlocking.
                runBlocking { store.markPaid(root, inbound, request.identityAddress, request.requestId, "cd".repeat(32), now + 4L) }
            }
            // A different transaction id for an already-paid request fails with ReceiptConflict.
            assertEquals(PaymentRequestReplayError.ReceiptConflict, conflict.reason)
        } finally {
            database.close()
        }
    }
}
