/*
 * Builds and enqueues an encrypted payment message for one conversation, as a suspend function
 * object that takes the wallet, conversation, send authority, database and expected owner. When a
 * sweep minimum balance is set, it first resolves a sweep payment, whose recipient amount and
 * ready payload replace the requested amount and a fresh encryption. The payment row is then
 * written through the authority on the IO dispatcher, and the payment route is remembered. The
 * result is wrapped with a fixed compatibility route and reason.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EnqueuePaymentLambda(
    private val exactSweepMinimumBalanceSompi: ULong?,
    private val requestedAmountSompi: ULong?,
    private val chatSendUseCase: ChatSendUseCase,
    private val note: String,
    private val createdAtMillis: Long,
    private val minimumFeeMultiplier: Double?,
    private val changeOutputCount: Int,
) : suspend (StoredWallet, ConversationEntity, ProcessOwnedSendAuthority, AlneMexDatabase, ProcessOwnedSendExpectedOwner) -> EnqueuedContextualChatPayload {
    override suspend fun invoke(
        wallet: StoredWallet,
        entity: ConversationEntity,
        authority: ProcessOwnedSendAuthority,
        databaseValue: AlneMexDatabase,
        expectedOwner: ProcessOwnedSendExpectedOwner,
    ): EnqueuedContextualChatPayload {
        val walletSnapshot = wallet
        val database =
            databaseValue
        // This is non-null only when exactSweepMinimumBalanceSompi was given. The resolve call
        // runs inside authority.external under its own label, like the other outside calls in this
        // method.
        val exactSweepPayment =
            exactSweepMinimumBalanceSompi?.let { minimumBalance ->
                authority.external("direct_payment_exact_sweep") {
                    chatSendUseCase.resolveExactSweepPayment(
                        wallet = walletSnapshot,
                        conversation = entity,
                        note = note,
                        createdAtMillis = createdAtMillis,
                        minimumBalanceSompi = minimumBalance,
                    )
                }
            }
        // The sweep's recipient amount takes precedence. Without a sweep, requestedAmountSompi
        // must be non-null, or checkNotNull throws IllegalStateException, so callers must supply
        // at least one of the two.
        val amountSompi =
            exactSweepPayment?.recipientAmountSompi ?: checkNotNull(requestedAmountSompi)
        // This fails with IllegalArgumentException before any encryption or database write when
        // the peer address yields no public key.
        val recipientPublicKeyHex =
            chatSendUseCase.publicKeyHexFromAddress(entity.peerAddress)
                ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
        // The JSON is built on both paths. On the sweep path it is stored in the row but not
        // encrypted here, because the sweep already supplies transportPayloadHex.
        val paymentJson =
            chatSendUseCase.buildPaymentJson(
                amountSompi = amountSompi,
                note = note,
                createdAtMillis = createdAtMillis,
            )
        // The sweep's payload is reused rather than encrypted again. Otherwise the JSON is
        // encrypted on the IO dispatcher inside a separately labelled external call.
        val encryptedHex =
            exactSweepPayment?.transportPayloadHex ?: authority.external("direct_payment_encrypt") {
                withContext(Dispatchers.IO) {
                    encryptPaymentWireHex(
                        recipientPublicKey = recipientPublicKeyHex,
                        paymentJson = paymentJson,
                    )
                }
            }
        // The row is written on the IO dispatcher, with createdAtMillis reused as sentAtMillis.
        // The sweep result, if any, is passed along as exactSweep.
        val entry =
            withContext(Dispatchers.IO) {
                chatSendUseCase.enqueuePaymentRowThroughAuthority(
                    authority = authority,
                    database = database,
                    durableConversation = entity,
                    expectedOwner = expectedOwner,
                    storedWallet = walletSnapshot,
                    paymentJson = paymentJson,
                    sentAtMillis = createdAtMillis,
                    paymentWire = encryptedHex,
                    amountSompi = amountSompi.toLong(),
                    feeMultiplier = minimumFeeMultiplier,
                    changeOutputCount = changeOutputCount,
                    exactSweep = exactSweepPayment,
                )
            }
        // This runs only after the row has been enqueued, so an enqueue failure leaves the
        // remembered route untouched.
        authority.external("direct_payment_preferences") {
            chatSendUseCase.rememberPaymentRoute(entity)
        }
        // Every payment from this class gets the same fixed route and reason strings.
        return EnqueuedContextualChatPayload(
            outboxMessage = entry,
            wallet = walletSnapshot,
            compatibilityRoute = "kasia",
            compatibilityReason = "payment_wire_compat",
        )
    }
}
