package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.wallet.ToccataVGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatSendUseCase(
    private val nowMillis: () -> Long,
) {

    private suspend fun resolveExactSweepPayment(
        wallet: StoredWallet,
        conversation: ConversationEntity,
        note: String,
        createdAtMillis: Long,
        minimumBalanceSompi: ULong,
    ): ResolvedExactSweepPayment {
        // Parsed before any UTXO loading, so a contact address without a public key fails fast
        // with no network work.
        val recipientPublicKeyHex = publicKeyHexFromAddress(conversation.peerAddress)
            ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
        val scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(wallet.address)
        val utxos: List<NativeKaspaUtxo> = withContext(Dispatchers.IO) {
            loadSpendableUtxos(wallet, scriptPublicKeyHex)
        }
        // An empty UTXO set is rejected here, so the total below is never zero from an empty list.
        require(utxos.isNotEmpty()) {
            "Keine spendierbaren UTXOs gefunden. Bitte kurz warten und erneut senden."
        }
        var totalSompi = 0UL
        for (utxo in utxos) {
            totalSompi += utxo.amountSompi
        }
        // A sweep must leave something above the minimum balance to be worth sending.
        require(totalSompi > minimumBalanceSompi) {
            "Gesamtes Guthaben kann erst ab mehr als 0.1 KAS gesendet werden."
        }
        val nativePolicy = ToccataVGate.resolve().nativePolicy
        // The fingerprint is taken over the same canonical list passed to the builder, so both see
        // one input order.
        val canonicalUtxos = canonicalExactSweepUtxos(utxos)
        val inputFingerprint = exactSweepInputFingerprint(canonicalUtxos)
        return withContext(Dispatchers.IO) {
            buildExactSweepPayment(
                totalSompi,
                note,
                createdAtMillis,
                recipientPublicKeyHex,
                inputFingerprint,
                wallet,
                conversation,
                canonicalUtxos,
                nativePolicy,
            )
        }
    }

    suspend fun enqueueHandshake(
        conversation: ConversationEntity,
        isResponse: Boolean = false,
    ): EnqueuedContextualChatPayload =
        withDirectSendAuthority(conversation, "direct_handshake") { wallet, currentConversation, authority, database, expectedOwner ->
            val recipientPublicKeyHex = publicKeyHexFromAddress(currentConversation.peerAddress)
                ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
            val (alias, theirAlias) = authority.external("direct_handshake_route") {
                resolveHandshakeAliases(wallet, currentConversation)
            }
            // One timestamp goes into both the JSON payload and the outbox message, so they agree.
            val timestamp = nowMillis()
            val handshake = JSONObject()
                .put("type", "handshake")
                .put("alias", alias)
                .put("timestamp", timestamp)
                .put("version", 1)
            // The "theirAlias" and "isResponse" fields appear only in responses; "theirAlias" is
            // omitted when no peer alias is known.
            if (isResponse) {
                if (theirAlias != null) {
                    handshake.put("theirAlias", theirAlias)
                }
                handshake.put("isResponse", true)
            }
            // This exact string is both encrypted and stored, so the stored text matches what was
            // sent.
            val payloadJson = handshake.toString()
            val transportPayloadHex = authority.external("direct_handshake_encrypt") {
                encryptHandshakePayloadHex(recipientPublicKeyHex, payloadJson)
            }
            val outboxMessage = withContext(Dispatchers.IO) {
                createHandshakeOutboxMessage(
                    authority,
                    database,
                    currentConversation,
                    expectedOwner,
                    wallet,
                    payloadJson,
                    timestamp,
                    transportPayloadHex,
                )
            }
            // Preferences are saved only after the outbox message exists; if creation throws, they
            // stay unchanged.
            authority.external("direct_handshake_preferences") {
                rememberHandshakePreferences(currentConversation, isResponse, alias)
            }
            EnqueuedContextualChatPayload(
                outbox = outboxMessage,
                wallet = wallet,
                peerCapability = "kasia",
                messageType = if (isResponse) "handshake_response" else "handshake",
                contentText = alias,
            )
        }
}
