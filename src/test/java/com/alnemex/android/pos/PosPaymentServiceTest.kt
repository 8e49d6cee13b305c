/*
 * Checks that paying an invoice with a fresh WalletRepository, which holds no stored wallet,
 * throws a PaymentInvoiceException with the message "Wallet fehlt." The server records only the
 * earlier invoice fetch, so the failed payment adds no request of its own.
 */
package com.alnemex.android.pos

import com.alnemex.android.LocalJsonServer
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosPaymentServiceTest {
    @Test
    fun payingWithoutStoredWalletFailsBeforeAnyInvoiceCall() {
        val invoiceJson = """{"invoice":{"invoiceId":"INV-9","title":"Tee","recipientAddress":"kaspa:qpos",
            "amountSompi":"1000","status":"open","network":"mainnet"}}"""
        LocalJsonServer { _, _ -> 200 to invoiceJson }.use { server ->
            val client = PaymentInvoiceClient("${server.baseUrl}/api/payment-invoices/v1/invoices")
            val invoice = client.fetchInvoice("INV-9")
            // runCatching captures the exception thrown out of runBlocking so that its type and
            // message can be checked.
            val error = runCatching {
                runBlocking {
                    PosPaymentService(client).payInvoice(WalletRepository(RuntimeEnvironment.getApplication()), invoice)
                }
            }.exceptionOrNull()

            assertTrue(error is PaymentInvoiceException)
            assertEquals("Wallet fehlt.", error!!.message)
            // The single request is the fetchInvoice call made before paying.
            assertEquals(1, server.requests.size)
        }
    }
}
