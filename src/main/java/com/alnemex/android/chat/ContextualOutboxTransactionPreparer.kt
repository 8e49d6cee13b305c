/*
 * Prepares and signs the Kaspa transaction for one outbox message, and holds the payload parsing
 * and checks that this needs. `prepare` first checks the payload type. It picks either the
 * communication-signer route or the wallet as sender, then gathers candidate UTXOs from the
 * pending cache and a node snapshot. It narrows them to a liquidity lane and signs inside
 * `PendingMessageUtxoCache.prepareWithReservedInputs`, so the chosen inputs come back reserved
 * with the result. Payment messages that carry an exact-sweep binding take a stricter path: input
 * snapshot, fee and output must all match the binding, and mismatches raise retry or contract
 * exceptions instead of plain argument errors.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import java.util.Locale
import org.json.JSONObject

/**
 * The UTXO source is only consulted when pending messenger liquidity cannot cover a send on its
 * own, or when the message is an exact sweep.
 */
class ContextualOutboxTransactionPreparer(
    private val utxoSource: KaspaUtxoSource = FallbackKaspaUtxoSource(),
) {
    companion object {
        const val contextualPayloadType = "kasia/contextual-v1"
        const val contextualControlPayloadType = "kasia/contextual-control-v1"
        /**
         * Any payload type outside this set is rejected by the first `require` in `prepare`,
         * before any UTXO work starts.
         */
        private val supportedPayloadTypes = setOf(
            contextualPayloadType,
            contextualControlPayloadType,
            "kasia/contextual-compatible-v1",
            "kasia/payment-v1",
            "kasia/handshake-v1",
        )
    }

    suspend fun prepare(
        wallet: StoredWallet,
        message: OutboxMessageEntity,
        communicationSigner: WalletCommunicationContextualTransactionSigner? = null,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
    ): PreparedContextualOutboxTransaction {
        // Checks happen in a fixed order: supported type, then non-blank payload, then signer
        // network. A wrong message therefore fails before any node or cache access.
        require(message.payloadType in supportedPayloadTypes) {
            "Nur Kasia Chat-, Payment- und Handshake-Outbox-Payloads koennen vorbereitet werden."
        }
        require(message.payload.isNotBlank()) { "Outbox-Payload fehlt." }
        // A communication signer is used only for modern contextual payloads; for every other type
        // it is dropped and the wallet key signs.
        val signer = communicationSigner?.takeIf {
            message.supportsCommunicationIdentity()
        }
        if (signer != null) {
            // The lazy-message lambda throws instead of returning text, so a network mismatch
            // surfaces as a `WalletCommunicationRuntimeException` with `DerivationMismatch` rather
            // than an `IllegalArgumentException`.
            require(signer.route.network.wireName == wallet.network) {
                throw WalletCommunicationRuntimeException(
                    WalletCommunicationRuntimeFailure.DerivationMismatch,
                )
            }
        }

        // The sender address, and the script derived from it, key every cache lookup below.
        // Switching to the signer's route therefore also switches which pending UTXOs and
        // reservations apply.
        val sourceAddress = signer?.route?.address ?: wallet.address
        val scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(sourceAddress)
        // Returns null for the contextual types and a parsed payload for recipient types. A
        // malformed exact-sweep envelope already throws a contract exception here.
        val recipientPayload = message.recipientOutboxPayloadOrNull()
        val exactSweepBinding = recipientPayload?.exactSweepBinding

        // `allowFallback` is passed as false only for `InboundReply`, so the reply lane never
        // borrows from the other half; the other lanes may fall back to the full ordered set.
        val liquidityLane = message.modernAlneMexLiquidityLane()
        val pendingUtxos = PendingMessageUtxoCache.list(scriptPublicKeyHex)
        val reservedBalance = PendingMessageUtxoCache.availableSompi(scriptPublicKeyHex) { availableUtxos ->
            selectMessengerLiquidityLaneUtxos(
                availableUtxos,
                liquidityLane,
                liquidityLane != MessengerLiquidityLane.InboundReply,
            )
        }
        // Enough pending messenger liquidity in this lane: the node snapshot is skipped.
        val canUseFreshMessengerBalance =
            exactSweepBinding == null &&
                message.supportsCommunicationIdentity() &&
                MessengerLiquidityGuard.hasSpendableBalance(reservedBalance)
        // When pending balance suffices, `utxos` is empty, and the candidates below come only from
        // the cached pending outputs.
        val utxos = if (canUseFreshMessengerBalance) {
            emptyList()
        } else try {
            utxoSource.fetchUtxos(sourceAddress)
        } catch (expected: Throwable) {
            // During an exact sweep a fetch failure becomes a retryable sweep error; otherwise the
            // original throwable propagates unchanged.
            if (exactSweepBinding != null) {
                throw ChatPaymentSweepRetryException(
                    "outbox_node_snapshot_fetch_failed",
                    expected,
                )
            }
            throw expected
        }
        // Exact sweeps take their candidates from the fresh snapshot and pending cache via the
        // sweep helpers, after checking the snapshot against currently reserved outpoints.
        val spentSnapshotUtxos = if (exactSweepBinding != null) {
            ensureNoActiveSweepInputReservations(
                utxos,
                PendingMessageUtxoCache.reservedOutpointKeys(),
            )
            buildSweepLiquidityCandidates(utxos, pendingUtxos)
        } else {
            // `distinctBy` keeps the first occurrence, and cached pending outputs come first. So
            // when the node also reports the same outpoint (lowercased txid plus index), the
            // cached copy is the one kept. Coinbase outputs are removed after deduplication.
            buildMessengerLiquidityCandidates(
                confirmedFetchedUtxos = utxos.filter { utxo -> utxo.blockDaaScore != 0uL },
                pendingFetchedUtxos = utxos.filter { utxo -> utxo.blockDaaScore == 0uL },
                cachedPendingUtxos = pendingUtxos,
            )
                .distinctBy { utxo -> "${utxo.transactionIdHex.lowercase(Locale.ROOT)}:${utxo.index}" }
                .filterNot(NativeKaspaUtxo::isCoinbase)
        }

        // Only modern contextual payloads face this lane-balance check, using the same lane and
        // fallback rule that the reservation step applies later.
        if (message.isModernAlneMexContextualPayload()) {
            val spendableBalance = selectMessengerLiquidityLaneUtxos(
                    spentSnapshotUtxos,
                    liquidityLane,
                    liquidityLane != MessengerLiquidityLane.InboundReply,
                )
                .sumOf { utxo -> utxo.amountSompi }
            require(MessengerLiquidityGuard.hasSpendableBalance(spendableBalance)) {
                "Messenger-Liquiditaet zu niedrig. Bitte lade mehr als 0,1 KAS auf, damit AlneMex Nachrichten senden kann."
            }
        }

        // An empty candidate list is a retryable condition for sweeps but a plain
        // `IllegalArgumentException` for other messages.
        if (spentSnapshotUtxos.isEmpty() && exactSweepBinding != null) {
            throw ChatPaymentSweepRetryException("outbox_node_snapshot_empty")
        }
        require(spentSnapshotUtxos.isNotEmpty()) {
            "Keine spendierbaren UTXOs gefunden. Bitte kurz warten und erneut senden."
        }

        // The selector passed here is the same lane filter used for `reservedBalance`. The block
        // receives the inputs the cache offers and returns the signed transaction paired with its
        // model JSON.
        val preparation = try {
            PendingMessageUtxoCache.prepareWithReservedInputs(
                scriptPublicKeyHex = scriptPublicKeyHex,
                candidateUtxos = spentSnapshotUtxos,
                selectAvailableUtxos = { availableUtxos ->
                    selectMessengerLiquidityLaneUtxos(
                        availableUtxos,
                        liquidityLane,
                        liquidityLane != MessengerLiquidityLane.InboundReply,
                    )
                },
            ) { availableUtxos ->
                val preparedUtxoCount = MessagingLiquidityRuntimeSettings.current().preparedUtxoCount
                val transaction = when (message.payloadType) {
                    contextualPayloadType,
                    contextualControlPayloadType -> {
                        // Contextual payloads are the UTF-8 bytes of the stored payload text,
                        // hex-encoded. With no communication signer, the native core signs with
                        // the wallet's private key and address.
                        val payloadHex = Hex.encode(message.payload.toByteArray(Charsets.UTF_8))
                        signer?.signContextualPayloadTransaction(
                            payloadHex = payloadHex,
                            utxos = availableUtxos,
                            feeMultiplier = feeMultiplier,
                            changeOutputCount = preparedUtxoCount,
                            feePolicy = feePolicy,
                        ) ?: NativeAlneMexCore.signContextualPayloadTransaction(
                            privateKeyHex = wallet.privateKeyHex,
                            senderAddress = wallet.address,
                            payloadHex = payloadHex,
                            utxos = availableUtxos,
                            feeMultiplier = feeMultiplier,
                            changeOutputCount = preparedUtxoCount,
                            feePolicy = feePolicy,
                        )
                    }

                    "kasia/handshake-v1",
                    "kasia/contextual-compatible-v1",
                    "kasia/payment-v1" -> {
                        // Always non-null for these three types, because
                        // `recipientOutboxPayloadOrNull` either parsed the payload or threw
                        // earlier.
                        val payload = requireNotNull(recipientPayload)
                        // Raw hex takes precedence; the text transport payload is UTF-8
                        // hex-encoded only when no hex form was supplied.
                        val payloadHex = payload.transportPayloadHex
                            ?: payload.transportPayload.toByteArray(Charsets.UTF_8).let(Hex::encode)
                        // Without an explicit recipient, compatible payloads go back to the
                        // wallet's own address and the other types to the message peer.
                        val recipientAddress = payload.recipientAddress
                            ?: when (message.payloadType) {
                                "kasia/contextual-compatible-v1" -> wallet.address
                                else -> message.peerAddress
                            }
                        // The larger multiplier wins. For example, a caller value of 1.0 with a
                        // payload minimum of 1.5 signs at 1.5. A missing minimum leaves the
                        // caller's value.
                        val requestedFeeMultiplier = maxOf(
                            feeMultiplier,
                            payload.minimumFeeMultiplier ?: feeMultiplier,
                        )
                        if (exactSweepBinding != null) {
                            // The offered inputs must survive canonicalisation unchanged in count
                            // and hash to the fingerprint stored in the binding. Any drift in the
                            // reserved set since the binding was made gives a retry, not a
                            // signature.
                            val sweepUtxos = canonicalExactSweepUtxos(availableUtxos)
                            if (
                                sweepUtxos.size != availableUtxos.size ||
                                exactSweepInputFingerprint(sweepUtxos) != exactSweepBinding.inputFingerprint
                            ) {
                                throw ChatPaymentSweepRetryException("outbox_input_snapshot_changed")
                            }
                            // The recipient script is derived before signing so the signed output
                            // can be compared against it byte for byte afterwards.
                            val recipientScriptPublicKeyHex = try {
                                NativeAlneMexCore.kaspaScriptPublicKeyHex(recipientAddress)
                            } catch (expected: Throwable) {
                                throw ChatPaymentSweepContractException(
                                    "outbox_exact_recipient_script_rejected",
                                    expected,
                                )
                            }
                            val result = try {
                                NativeAlneMexCore.signExactRecipientPayloadSweep(
                                    privateKeyHex = wallet.privateKeyHex,
                                    senderAddress = wallet.address,
                                    recipientAddress = recipientAddress,
                                    expectedRecipientAmountSompi = payload.recipientAmountSompi,
                                    payloadHex = payloadHex,
                                    utxos = sweepUtxos,
                                    feeMultiplier = requestedFeeMultiplier,
                                    feePolicy = feePolicy,
                                )
                            } catch (expected: Throwable) {
                                throw ChatPaymentSweepContractException(
                                    "outbox_exact_sign_rejected",
                                    expected,
                                )
                            }
                            // Total input and fee must equal the binding, fee must be positive and
                            // below input, no change may be produced, and input minus fee must
                            // equal the recipient amount. For example, 1,000,000 sompi of input
                            // with a 2,000 fee requires a recipient amount of exactly 998,000. The
                            // transaction model itself must also match.
                            if (
                                result.totalInputSompi != exactSweepBinding.totalInputSompi ||
                                result.feeSompi != exactSweepBinding.feeSompi ||
                                result.feeSompi == 0uL ||
                                result.feeSompi >= result.totalInputSompi ||
                                result.outputAmountSompi != 0uL ||
                                result.totalInputSompi - result.feeSompi != payload.recipientAmountSompi ||
                                !exactSweepTransactionContractMatches(
                                    signed = result,
                                    expectedInputs = sweepUtxos,
                                    expectedRecipientAmountSompi = payload.recipientAmountSompi,
                                    expectedRecipientScriptPublicKeyHex = recipientScriptPublicKeyHex,
                                    expectedPayloadHex = payloadHex,
                                )
                            ) {
                                throw ChatPaymentSweepContractException("outbox_exact_sign_invariant")
                            }
                            result
                        } else {
                            // Without a sweep binding, recipient payloads sign normally with
                            // change outputs, using the payload's count when it has one.
                            NativeAlneMexCore.signRecipientPayloadTransaction(
                                privateKeyHex = wallet.privateKeyHex,
                                senderAddress = wallet.address,
                                recipientAddress = recipientAddress,
                                recipientAmountSompi = payload.recipientAmountSompi,
                                payloadHex = payloadHex,
                                utxos = availableUtxos,
                                feeMultiplier = requestedFeeMultiplier,
                                changeOutputCount = payload.changeOutputCount ?: preparedUtxoCount,
                                feePolicy = feePolicy,
                            )
                        }
                    }

                    else -> error("Unsupported outbox payload type.")
                }
                transaction to transaction.transactionModelJson
            }
        } catch (expected: IllegalArgumentException) {
            // Only a plain argument error whose message reports no free messenger liquidity is
            // turned into a retryable sweep error, as a reservation race. Sweep-specific
            // exceptions and all other errors propagate unchanged.
            if (
                exactSweepBinding != null &&
                expected !is ChatPaymentSweepRetryException &&
                expected !is ChatPaymentSweepContractException &&
                expected.message?.contains(
                    "Keine freie Messenger-Liquiditaet",
                    ignoreCase = true,
                ) == true
            ) {
                throw ChatPaymentSweepRetryException(
                    "outbox_active_input_reservation_race",
                    expected,
                )
            }
            throw expected
        }

        // The sender fields reflect the chosen route, which may be the signer's address rather
        // than the wallet's. The input reservation returned by the cache travels with the result.
        return PreparedContextualOutboxTransaction(
            outboxMessageId = message.id,
            signedTransaction = preparation.value,
            utxoCount = preparation.selectedInputCount,
            senderAddress = sourceAddress,
            senderScriptPublicKeyHex = scriptPublicKeyHex,
            inputReservation = preparation.reservation,
        )
    }
}

/**
 * Orders by amount, then lowercased transaction id, then output index, so the ordering and the
 * lane split are deterministic even when amounts are equal.
 */
private val messengerLiquidityComparator =
    compareBy<NativeKaspaUtxo> { it.amountSompi }
        .thenBy { it.transactionIdHex.lowercase() }
        .thenBy { it.index }

private const val MODERN_CONTEXTUAL_PREFIX = "ciph_msg:1:comm:"
/**
 * Presence of any of these keys marks a payload as an exact-sweep contract, which changes how
 * parse errors are reported.
 */
private val exactSweepEnvelopeFieldNames = setOf(
    "exactSweep",
    "sweepInputFingerprint",
    "sweepTotalInputSompi",
    "sweepFeeSompi",
)

internal fun OutboxMessageEntity.isModernAlneMexContextualPayload(): Boolean {
    return supportsCommunicationIdentity()
}

fun OutboxMessageEntity.supportsCommunicationIdentity(): Boolean =
    supportsCommunicationIdentity(
        payloadType = payloadType,
        payload = payload,
    )

/**
 * True only for the two contextual types whose payload, after leading whitespace, starts with the
 * prefix followed by `kbr1_`, ignoring case. For example, `  CIPH_MSG:1:COMM:kbr1_x` qualifies.
 */
fun supportsCommunicationIdentity(
    payloadType: String,
    payload: String,
): Boolean {
    val isContextualPayloadType =
        payloadType == "kasia/contextual-v1" ||
            payloadType == "kasia/contextual-control-v1"
    return isContextualPayloadType &&
        payload.trimStart().startsWith("${MODERN_CONTEXTUAL_PREFIX}kbr1_", ignoreCase = true)
}

internal fun buildMessengerLiquidityCandidates(
    confirmedFetchedUtxos: List<NativeKaspaUtxo>,
    pendingFetchedUtxos: List<NativeKaspaUtxo>,
    cachedPendingUtxos: List<NativeKaspaUtxo>,
): List<NativeKaspaUtxo> {
    // Cached pending UTXOs come first, then fetched pending ones, then
    // confirmed ones; each group is ordered by ascending amount.
    return cachedPendingUtxos.sortedWith(messengerLiquidityComparator) +
        pendingFetchedUtxos.sortedWith(messengerLiquidityComparator) +
        confirmedFetchedUtxos.sortedWith(messengerLiquidityComparator)
}

/**
 * The lane comes from the segment between the prefix and the next colon, lowercased; a payload
 * without that colon yields an empty reference and `Unrestricted`. For example,
 * `ciph_msg:1:comm:abc__KBP1:...` gives `abc__kbp1`, which selects `UserPayload`. Unlike
 * `supportsCommunicationIdentity`, this does not require `kbr1_`.
 */
internal fun OutboxMessageEntity.modernAlneMexLiquidityLane(): MessengerLiquidityLane {
    if (
        payloadType != "kasia/contextual-v1" &&
        payloadType != "kasia/contextual-control-v1"
    ) {
        return MessengerLiquidityLane.Unrestricted
    }
    val trimmed = payload.trimStart()
    if (!trimmed.startsWith(MODERN_CONTEXTUAL_PREFIX, ignoreCase = true)) {
        return MessengerLiquidityLane.Unrestricted
    }
    val reference = trimmed
        .drop(MODERN_CONTEXTUAL_PREFIX.length)
        .substringBefore(":", missingDelimiterValue = "")
        .lowercase()
    return when {
        reference.endsWith("__kbp1") ->
            MessengerLiquidityLane.UserPayload
        reference.endsWith("__kbs1") ->
            MessengerLiquidityLane.InboundReply
        else -> MessengerLiquidityLane.Unrestricted
    }
}

internal fun isModernAlneMexReplyLanePayload(message: OutboxMessageEntity): Boolean =
    message.modernAlneMexLiquidityLane() == MessengerLiquidityLane.InboundReply

internal fun isModernAlneMexVisibleLanePayload(message: OutboxMessageEntity): Boolean =
    message.modernAlneMexLiquidityLane() == MessengerLiquidityLane.UserPayload

/**
 * Lanes split the amount-ordered UTXOs at `(n + 1) / 2`. With five UTXOs, `UserPayload` gets the
 * three smallest and `InboundReply` the two largest. With fallback allowed, an underfunded or
 * empty lane returns all ordered UTXOs. Without it, fewer than two UTXOs or an empty lane yield an
 * empty list, and an underfunded lane is returned as it is.
 */
internal fun selectMessengerLiquidityLaneUtxos(
    availableUtxos: List<NativeKaspaUtxo>,
    lane: MessengerLiquidityLane,
    allowFallback: Boolean = true,
): List<NativeKaspaUtxo> {
    if (lane == MessengerLiquidityLane.Unrestricted) {
        return availableUtxos
    }
    if (availableUtxos.size < 2) {
        if (!allowFallback) {
            return emptyList()
        }
        return availableUtxos
    }
    // User payloads take the smaller half of the ordered UTXOs, inbound replies the rest.
    val ordered = availableUtxos.sortedWith(messengerLiquidityComparator)
    val splitIndex = (ordered.size + 1) / 2
    val laned = when (lane) {
        MessengerLiquidityLane.UserPayload -> ordered.take(splitIndex)
        MessengerLiquidityLane.InboundReply -> ordered.drop(splitIndex)
        MessengerLiquidityLane.Unrestricted -> ordered
    }
    if (allowFallback && !MessengerLiquidityGuard.hasSpendableBalance(laned.sumOf { it.amountSompi })) {
        return ordered
    }
    return when {
        laned.isEmpty() -> {
            if (allowFallback) {
                ordered
            } else {
                emptyList()
            }
        }
        else -> laned
    }
}

/**
 * Returns null for contextual types. A parse or validation failure is rethrown as is, unless the
 * raw payload looks like an exact-sweep contract, in which case it is wrapped as a contract
 * exception.
 */
internal fun OutboxMessageEntity.recipientOutboxPayloadOrNull(): RecipientOutboxPayload? {
    if (
        payloadType != "kasia/contextual-compatible-v1" &&
        payloadType != "kasia/payment-v1" &&
        payloadType != "kasia/handshake-v1"
    ) {
        return null
    }
    return try {
        parseRecipientOutboxPayload(payload).also { parsed ->
            validateExactSweepPayloadType(payloadType, parsed.exactSweepBinding)
        }
    } catch (error: Throwable) {
        throw if (payloadContainsExactSweepContract(payload)) {
            ChatPaymentSweepContractException("outbox_exact_envelope_invalid", error)
        } else {
            error
        }
    }
}

fun validateExactSweepPayloadType(
    payloadType: String,
    binding: ExactSweepOutboxBinding?,
) {
    // A binding on a handshake or compatible payload is rejected, so only payments can become
    // exact sweeps.
    require(binding == null || payloadType == "kasia/payment-v1") {
        "Exact sweep binding is only valid for payment payloads."
    }
}

/**
 * Missing string fields read as empty because of `optString`. A blank hex field becomes null; the
 * hex form is lowercased before validation, so uppercase input is accepted. The fee multiplier and
 * change count are parsed again from the raw string by their own helpers.
 */
private fun parseRecipientOutboxPayload(payload: String): RecipientOutboxPayload {
    val parsed = JSONObject(payload)
    val transportPayload = parsed.optString("transportPayload").trim()
    val transportPayloadHex = parsed.optString("transportPayloadHex")
        .trim()
        .lowercase()
        .takeIf { it.isNotBlank() }
    val recipientAddress = parsed
        .optString("recipientAddress")
        .trim()
        .takeIf { it.isNotBlank() }
    val amount = parsed.optString("recipientAmountSompi").trim().toULongOrNull()
    val minimumFeeMultiplier = recipientOutboxMinimumFeeMultiplier(payload)
    val changeOutputCount = recipientOutboxChangeOutputCount(payload)
    require(transportPayload.isNotBlank() || transportPayloadHex != null) { "Transport-Payload fehlt." }
    require(
        transportPayloadHex == null ||
            (
                transportPayloadHex.length % 2 == 0 &&
                    transportPayloadHex.all { it in '0'..'9' || it in 'a'..'f' }
            ),
    ) { "Transport-Payload-Hex ist ungueltig." }
    require(amount != null && amount > 0uL) { "Empfaengerbetrag fehlt." }
    val exactSweepBinding = recipientOutboxExactSweepBinding(parsed, amount)
    // `has` is true even for an explicit JSON null, so any `changeOutputCount` key at all
    // conflicts with a sweep binding.
    require(exactSweepBinding == null || !parsed.has("changeOutputCount")) {
        "Exact sweep binding cannot include legacy change output fields."
    }
    validateExactSweepTransportPayload(
        transportPayload = transportPayload,
        transportPayloadHex = transportPayloadHex,
        binding = exactSweepBinding,
    )
    return RecipientOutboxPayload(
        transportPayload = transportPayload,
        transportPayloadHex = transportPayloadHex,
        recipientAddress = recipientAddress,
        recipientAmountSompi = amount,
        minimumFeeMultiplier = minimumFeeMultiplier,
        changeOutputCount = changeOutputCount,
        exactSweepBinding = exactSweepBinding,
    )
}

/**
 * Flags the payload when `exactSweep` is true or any sweep field key is present. Unparseable
 * payloads fall back to a quoted-key substring search.
 */
fun payloadContainsExactSweepContract(payload: String): Boolean = try {
    val parsed = JSONObject(payload)
    parsed.optBoolean("exactSweep", false) || exactSweepEnvelopeFieldNames.any(parsed::has)
} catch (error: Throwable) {
    // Unparseable payloads fall back to a textual field check.
    exactSweepEnvelopeFieldNames.any { field -> payload.contains("\"$field\"") }
}

fun validateExactSweepTransportPayload(
    transportPayload: String,
    transportPayloadHex: String?,
    binding: ExactSweepOutboxBinding?,
) {
    if (binding == null) {
        return
    }
    // Parses the hex form when present and non-blank, otherwise the trimmed text form. The inner
    // payload must be a Kasia payment with a non-empty, even-length hex body after lowercasing.
    val inner = KasiaPayload.parseTransport(
        transportPayloadHex?.trim()?.lowercase()?.ifBlank { transportPayload.trim() } ?: transportPayload.trim(),
    )
    val body = inner.body?.trim()?.lowercase().orEmpty()
    require(
        inner.type == KasiaPayloadType.Payment &&
            body.isNotEmpty() &&
            body.length % 2 == 0 &&
            body.all { it in '0'..'9' || it in 'a'..'f' },
    ) { "Exact sweep transport payload must be an inner Kasia payment payload." }
}

/**
 * Throws the same errors as full parsing and discards the result, for callers that only need to
 * check a payload.
 */
fun validateRecipientOutboxPayloadContract(payload: String) {
    parseRecipientOutboxPayload(payload)
}

/**
 * Any parse error, a missing value (read as NaN), infinity or a value below 1.0 gives null. For
 * example, 0.5 is dropped and 1.25 is kept.
 */
fun recipientOutboxMinimumFeeMultiplier(payload: String): Double? = runCatching {
    JSONObject(payload).optDouble("minimumFeeMultiplier", Double.NaN)
        .takeIf { it.isFinite() && it >= 1.0 }
}.getOrNull()

/**
 * An absent or null key gives null. A non-numeric value reads as `Int.MIN_VALUE` and is then
 * filtered by `isSupportedPaymentChangeOutputCount`.
 */
fun recipientOutboxChangeOutputCount(payload: String): Int? = runCatching {
    val parsed = JSONObject(payload)
    if (!parsed.has("changeOutputCount") || parsed.isNull("changeOutputCount")) {
        return@runCatching null
    }
    parsed.optInt("changeOutputCount", Int.MIN_VALUE)
        .takeIf(::isSupportedPaymentChangeOutputCount)
}.getOrNull()

/**
 * `runCatching` swallows validation failures too, so an invalid or incomplete binding returns null
 * here instead of throwing. A missing or unparseable recipient amount also gives null.
 */
fun recipientOutboxExactSweepBinding(payload: String): ExactSweepOutboxBinding? = runCatching {
    val parsed = JSONObject(payload)
    val amount = parsed.optString("recipientAmountSompi").trim().toULongOrNull()
    amount?.let { recipientOutboxExactSweepBinding(parsed, it) }
}.getOrNull()

private fun recipientOutboxExactSweepBinding(
    parsed: JSONObject,
    recipientAmountSompi: ULong,
): ExactSweepOutboxBinding? {
    // Without `exactSweep: true`, any stray sweep field is an error rather than being ignored.
    // With the flag, the fingerprint is normalised and total and fee must parse as unsigned
    // numbers before `validates` checks them against the recipient amount.
    if (!parsed.optBoolean("exactSweep", false)) {
        require(
            !parsed.has("sweepInputFingerprint") &&
                !parsed.has("sweepTotalInputSompi") &&
                !parsed.has("sweepFeeSompi"),
        ) { "Incomplete exact sweep binding." }
        return null
    }
    val binding = ExactSweepOutboxBinding(
        inputFingerprint = parsed.optString("sweepInputFingerprint").trim().lowercase(),
        totalInputSompi = parsed.optString("sweepTotalInputSompi").trim().toULongOrNull()
            ?: throw IllegalArgumentException("Exact sweep total input is missing."),
        feeSompi = parsed.optString("sweepFeeSompi").trim().toULongOrNull()
            ?: throw IllegalArgumentException("Exact sweep fee is missing."),
    )
    require(binding.validates(recipientAmountSompi)) { "Invalid exact sweep binding." }
    return binding
}

/**
 * Any exception while reading the model JSON counts as a mismatch, because of
 * `getOrDefault(false)`. The payload must match both on the signed object and in the model JSON.
 */
fun exactSweepTransactionContractMatches(
    signed: NativeSignedContextualMessageTransaction,
    expectedInputs: List<NativeKaspaUtxo>,
    expectedRecipientAmountSompi: ULong,
    expectedRecipientScriptPublicKeyHex: String,
    expectedPayloadHex: String,
): Boolean = runCatching {
    val expectedPayload = expectedPayloadHex.trim().lowercase()
    if (signed.payloadHex.trim().lowercase() != expectedPayload) {
        return@runCatching false
    }
    // Orphan allowance must be set exactly when at least one expected input is unconfirmed (block
    // DAA score 0).
    if (signed.allowOrphan != expectedInputs.any { it.blockDaaScore == 0uL }) {
        return@runCatching false
    }

    val transaction = JSONObject(signed.transactionModelJson)
    val inputs = transaction.getJSONArray("inputs")
    val outputs = transaction.getJSONArray("outputs")
    // A valid sweep has exactly one output and one model input per expected UTXO.
    if (inputs.length() != expectedInputs.size || outputs.length() != 1) {
        return@runCatching false
    }
    val transactionPayload = transaction.optString("payload")
        .trim()
        .lowercase()
    if (transactionPayload != expectedPayload) {
        return@runCatching false
    }

    // Expected keys come from `sweepLiquidityOutpointKey`, while model keys are built as
    // lowercased `txid:index`. Both lists are sorted so input order does not matter, and duplicate
    // outpoints in the model are rejected.
    val expectedOutpointKeys = expectedInputs
        .map(::sweepLiquidityOutpointKey)
        .sorted()
    val transactionOutpointKeys = buildList {
        for (index in 0 until inputs.length()) {
            val previousOutpoint = inputs.getJSONObject(index)
                .getJSONObject("previousOutpoint")
            val transactionId = previousOutpoint
                .getString("transactionId")
                .trim()
                .lowercase()
            // The index is read from any JSON type through `toString`, so both numeric and string
            // indexes parse; anything that is not an unsigned int fails the match.
            val outpointIndex = previousOutpoint.get("index")
                .toString()
                .trim()
                .toUIntOrNull()
                ?: return@runCatching false
            add("$transactionId:$outpointIndex")
        }
    }.sorted()
    if (
        transactionOutpointKeys.size != expectedInputs.size ||
        transactionOutpointKeys.toSet().size != transactionOutpointKeys.size ||
        transactionOutpointKeys != expectedOutpointKeys
    ) {
        return@runCatching false
    }

    val output = outputs.getJSONObject(0)
    // The output amount may sit under `amount` or `value`. The script is read from the nested
    // `scriptPublicKey.scriptPublicKey` field and compared case-insensitively.
    val transactionRecipientAmount = when {
        output.has("amount") && !output.isNull("amount") -> output.get("amount")
        output.has("value") && !output.isNull("value") -> output.get("value")
        else -> return@runCatching false
    }.toString().trim().toULongOrNull()
    val transactionRecipientScript = output.optJSONObject("scriptPublicKey")
        ?.optString("scriptPublicKey")
        ?.trim()
        ?.lowercase()
    transactionRecipientAmount == expectedRecipientAmountSompi &&
        transactionRecipientScript == expectedRecipientScriptPublicKeyHex
        .trim()
        .lowercase()
}.getOrDefault(false)
