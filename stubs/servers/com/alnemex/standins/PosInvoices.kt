package com.alnemex.standins

/*
 * Stand-in for the POS invoice API (https://pos.alnemex.app and https://alnemex.app under
 * /api/payment-invoices/v1/invoices), as pos/PaymentInvoiceClient calls it. Merchants' invoices are
 * made with [createInvoice] (the merchant side is no app call); one past its expiry reads as expired.
 * Completing one is refused when it is unknown, no longer open or past its expiry, when the payer or transaction id is malformed or already
 * used, and, with a chain view, unless that accepted transaction pays the recipient the amount.
 */

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/** What the payment checks need from the node stand-in's state (the ledger implements or adapts it). */
interface StandInChainView {
    /** Sompi that the accepted transaction [transactionId] pays to [address]; null when no such transaction was accepted. */
    fun paidTo(transactionId: String, address: String): Long?
    /** Pays [sompi] to [address] from the stand-ins' own funds on the node stand-in; returns the transaction id. */
    fun fund(address: String, sompi: Long): String
}

class PosInvoices(private val chain: StandInChainView?) : JsonService() {
    private val invoices = LinkedHashMap<String, JSONObject>()
    private val usedTransactions = HashSet<String>()

    fun createInvoice(title: String, recipientAddress: String, amountSompi: Long, network: String, expiresAt: Instant, memo: String = ""): String =
        synchronized(this) {
            require(KaspaAddressKeys.schnorrKeyHex(recipientAddress) != null) { "recipient must be a Kaspa Schnorr address" }
            val id = "INV-" + UUID.randomUUID().toString().take(8).uppercase()
            invoices[id] = JSONObject().put("invoiceId", id).put("title", title).put("merchantDisplayName", title)
                .put("recipientAddress", recipientAddress).put("amountSompi", amountSompi.toString()).put("memo", memo)
                .put("status", "open").put("network", network).put("expiresAt", expiresAt.toString())
                .put("kaspaPaymentURI", "$recipientAddress?amount=${amountSompi / 100_000_000.0}")
            id
        }

    override fun route(request: StandInRequest): StandInResponse {
        val rest = request.path.substringAfter("/api/payment-invoices/v1/invoices/", "")
        val id = java.net.URLDecoder.decode(rest.substringBefore('/'), "UTF-8")
        val invoice = invoices[id] ?: notFound()
        // An open invoice past its expiry reads as expired, as the merchant's checkout shows it.
        if (invoice.getString("status") == "open" && Instant.parse(invoice.getString("expiresAt")).isBefore(Instant.now())) invoice.put("status", "expired")
        return when {
            request.method == "GET" && !rest.contains('/') -> ok(JSONObject().put("", true).put("invoice", invoice))
            request.method == "POST" && rest == "${rest.substringBefore('/')}/complete" -> ok(JSONObject().put("", true).put("invoice", complete(invoice, request.json)))
            else -> notFound()
        }
    }

    private fun complete(invoice: JSONObject, body: JSONObject): JSONObject {
        if (body.optString("status") != "paid") refuse(400, "only status paid is accepted", "bad_status")
        if (invoice.getString("status") == "expired") refuse(410, "invoice expired", "expired")
        if (invoice.getString("status") != "open") refuse(409, "invoice is ${invoice.getString("status")}", "not_open")
        val txId = body.text("transactionId").lowercase()
        if (!Regex("[0-9a-f]{64}").matches(txId)) refuse(400, "transactionId must be 64 hex digits", "bad_transaction")
        val payer = body.text("paidByAddress")
        if (KaspaAddressKeys.schnorrKeyHex(payer) == null) refuse(400, "paidByAddress is not a Kaspa address", "bad_payer")
        if (txId in usedTransactions) refuse(409, "transaction already settled another invoice", "transaction_used")
        if (chain != null) {
            val paid = chain.paidTo(txId, invoice.getString("recipientAddress")) ?: refuse(402, "transaction not accepted by the node", "unpaid")
            if (paid < invoice.getString("amountSompi").toLong()) refuse(402, "transaction pays $paid of ${invoice.getString("amountSompi")} sompi", "underpaid")
        }
        usedTransactions += txId
        return invoice.put("status", "paid").put("transactionId", txId).put("paidAt", body.text("paidAt")).put("paidByAddress", payer)
    }
}
