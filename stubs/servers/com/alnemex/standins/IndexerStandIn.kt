/*
 * Stand-in for the chat indexer https://indexer.example (chat/IndexerChatClient): it reads the
 * Kasia payloads ("ciph_msg:1:…") of the transactions that the node stand-in accepted and answers
 * the client's GET queries from them, newest first: handshakes and payments by sender or receiver,
 * contextual messages by sender and alias, by transaction id and for a wallet's contact-request
 * inbox (contextual messages of another sender in a transaction that pays the wallet), and the
 * self-stash entries (the public contact register) by scope or owner. The receiver of a transaction
 * is the first output that pays another address than the sender.
 */
package com.alnemex.standins

import com.alnemex.standins.StandInCrypto.hex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

class IndexerStandIn(private val ledger: StandInLedger) : HttpHandler {
    private class Row(val tx: StandInLedger.AcceptedTx, val kind: String, val head: String, val body: String) {
        val receiver: String? = tx.outputAddresses.firstOrNull { it != null && !it.equals(tx.sender, ignoreCase = true) }
    }

    private fun rows(): List<Row> = ledger.accepted().asReversed().mapNotNull { tx ->
        val text = tx.tx.payload.toString(Charsets.UTF_8)
        val rest = text.removePrefix("ciph_msg:1:")
        if (rest == text) return@mapNotNull null
        val kind = rest.substringBefore(':')
        val value = rest.substringAfter(':', "")
        when (kind) {
            "comm", "self_stash" -> {
                val separator = if (':' in value) ':' else '|'
                Row(tx, kind, value.substringBefore(separator, ""), value.substringAfter(separator))
            }
            "handshake" -> Row(tx, kind, "", value)
            "payment", "pay" -> Row(tx, "payment", "", value)
            else -> null
        }
    }

    private fun contextual(row: Row) = JSONObject().put("tx_id", row.tx.id).put("sender", row.tx.sender)
        .put("alias", hex(row.head.toByteArray().take(16).toByteArray())).put("block_time", row.tx.blockTimeMillis)
        .put("message_payload", hex(row.body.toByteArray()))

    override fun handle(exchange: HttpExchange) {
        val q = exchange.query()
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val address = q["address"].orEmpty()
        fun same(a: String?, b: String?) = a != null && b != null && a.equals(b, ignoreCase = true)
        val all = rows()
        val result: List<JSONObject> = when (exchange.requestURI.path) {
            "/handshakes/by-receiver", "/handshakes/by-sender", "/payments/by-receiver", "/payments/by-sender" -> {
                val (kind, side) = exchange.requestURI.path.trim('/').split('/')
                all.filter { it.kind == kind.removeSuffix("s") && if (side == "by-sender") same(it.tx.sender, address) else same(it.receiver, address) }
                    .filter { it.receiver != null }
                    .map { row ->
                        val json = JSONObject().put("tx_id", row.tx.id).put("sender", row.tx.sender).put("receiver", row.receiver)
                            .put("block_time", row.tx.blockTimeMillis).put("message_payload", hex(row.tx.tx.payload))
                        if (row.kind == "payment") {
                            json.put("amount", row.tx.tx.outputs.filterIndexed { k, _ -> same(row.tx.outputAddresses[k], row.receiver) }.sumOf { it.amount })
                        }
                        json
                    }
            }
            "/contextual-messages/by-sender" -> all.filter { it.kind == "comm" && same(it.tx.sender, address) }
                .map(::contextual).filter { it.getString("alias").equals(q["alias"].orEmpty(), ignoreCase = true) }
            "/contextual-messages/by-txid" -> all.filter {
                it.kind == "comm" && same(it.tx.id, q["tx_id"]) && (q["sender"].isNullOrEmpty() || same(it.tx.sender, q["sender"]))
            }.map(::contextual)
            "/contextual-messages/contact-request-inbox" -> {
                val wallet = q["wallet_address"].orEmpty()
                all.filter { row -> row.kind == "comm" && !same(row.tx.sender, wallet) && row.tx.outputAddresses.any { same(it, wallet) } }.map(::contextual)
            }
            "/self-stash/by-scope", "/self-stash/by-owner" -> {
                val scope = q["scope"].orEmpty()
                val search = q["q"].orEmpty().lowercase()
                all.filter { row ->
                    row.kind == "self_stash" && hex(row.head.toByteArray()).equals(scope, ignoreCase = true) &&
                        (!exchange.requestURI.path.endsWith("by-owner") || same(row.tx.sender, q["owner"])) &&
                        (search.isEmpty() || row.body.lowercase().contains(search))
                }.map {
                    JSONObject().put("tx_id", it.tx.id).put("owner", it.tx.sender).put("block_time", it.tx.blockTimeMillis)
                        .put("stashed_data", hex(it.body.toByteArray()))
                }
            }
            else -> return exchange.respond(404, JSONObject().put("error", "unknown path ${exchange.requestURI.path}"))
        }
        exchange.respond(200, JSONArray(result.take(limit)))
    }
}
