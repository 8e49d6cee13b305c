/*
 * Declares GET and POST calls by URL that return status and body; the implementations supply the
 * real transport.
 */
package com.alnemex.android.pos

import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException

interface PaymentInvoiceTransport {
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun getJson(url: String): PaymentInvoiceResponse

    @Throws(IOException::class)
    fun postJson(url: String, body: String): PaymentInvoiceResponse
}
