/*
 * Checks the point-of-sale invoice path. It recognizes pay links and hands a pending link over
 * exactly once through PosPendingInvoiceStore. It then fetches the invoice from a local JSON
 * server with PaymentInvoiceClient and checks how its fields are normalized. KaspaPaymentUri is
 * also checked to render a sompi amount with exact decimals.
 */
package com.alnemex.android.pos

import com.alnemex.android.LocalJsonServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosInvoiceLinkTest {
    @Test
    fun pendingPayLinkLoadsItsInvoiceAndForeignHostIsRefused() {
        // A pay link on a host outside the POS hosts is not an invoice link.
        assertFalse(PaymentInvoiceLink.fromRaw("https://shop.example/pay?invoiceId=INV-7").isRecognized)

        val context = RuntimeEnvironment.getApplication()
        PosPendingInvoiceStore.save(context, "alnemex://pay/INV-7", PaymentInvoiceLinkSource.Nfc)
        // consume returns the saved link and removes it, so a second call finds nothing.
        val pending = PosPendingInvoiceStore.consume(context)!!
        assertNull(PosPendingInvoiceStore.consume(context))
        val link = PaymentInvoiceLink.fromRaw(pending.rawLink, pending.source)
        assertEquals("INV-7", link.invoiceId)

        // The status is padded and upper-case, the amount arrives as a string, and one line item
        // is blank, which exercises trimming, parsing and dropping.
        val invoiceJson = """{"invoice":{"invoiceId":"INV-7","title":"Kaffee","recipientAddress":"kaspa:qpos",
            "amountSompi":"150000000","status":" OPEN ","network":"mainnet",
            "lineItems":[{"description":" Espresso "},{"description":" "}]}}"""
        LocalJsonServer { _, _ -> 200 to invoiceJson }.use { server ->
            val invoice = PaymentInvoiceClient("${server.baseUrl}/api/payment-invoices/v1/invoices")
                .fetchInvoice(link.invoiceId!!)

            // The invoice id is appended as one more path segment to the client's base URL.
            assertEquals("GET /api/payment-invoices/v1/invoices/INV-7", server.requests.single())
            assertEquals(150_000_000uL, invoice.amountSompi)
            assertEquals(listOf("Espresso"), invoice.lineItemDescriptions)
            assertEquals("open", invoice.effectiveStatus)
        }
    }

    @Test
    fun paymentUriCarriesTheInvoicedSompiExactly() {
        // With 100 000 000 sompi to one KAS, 123 456 789 sompi renders as 1.23456789 with no
        // rounding.
        assertEquals("kaspa:qpos?amount=1.23456789", KaspaPaymentUri.build("kaspa:qpos", 123_456_789uL))
    }
}
