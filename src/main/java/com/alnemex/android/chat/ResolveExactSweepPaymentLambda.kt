/*
 * Finds a fixed point between the recipient amount and the fee of a sweep that spends exactly
 * totalSompi of inputs. Each round builds the payment JSON for the current amount, encrypts it
 * into a payment wire payload, and asks the native core to plan a sweep carrying that payload. The
 * planned recipient amount is fed back as the next amount until a plan returns the amount it was
 * given. The result carries that amount, the exact payload hex that was planned, and a binding of
 * the input fingerprint, input total and fee.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.KasiaPayload
import kotlinx.coroutines.CoroutineScope

internal class ResolveExactSweepPaymentLambda(
    private val totalSompi: ULong,
    private val chatSendUseCase: ChatSendUseCase,
    private val note: String,
    private val createdAtMillis: Long,
    private val recipientPublicKeyHex: String,
    private val inputFingerprint: String,
    private val wallet: StoredWallet,
    private val conversation: ConversationEntity,
    private val canonicalUtxos: List<NativeKaspaUtxo>,
    private val feePolicy: NativeKaspaFeePolicy,
) : suspend (CoroutineScope) -> ResolvedExactSweepPayment {
    override suspend fun invoke(scope: CoroutineScope): ResolvedExactSweepPayment {
        // The loop starts at totalSompi - 1, the largest amount that a plan with a nonzero fee
        // could yield.
        var amountSompi = totalSompi - 1u
        // The fee depends on the payload size, so re-plan until the recipient amount stops changing.
        repeat(16) {
            val paymentJson =
                chatSendUseCase.buildPaymentJson(
                    amountSompi = amountSompi,
                    note = note,
                    createdAtMillis = createdAtMillis,
                )
            val encrypted =
                NativeAlneMexCore.encryptKasiaUtf8(
                    recipientPublicKeyHex = recipientPublicKeyHex,
                    plaintext = paymentJson,
                )
            val encryptedHex = KasiaPayload.paymentWireHex(encrypted.encryptedHex)
            val plan =
                runCatching {
                    NativeAlneMexCore.planExactRecipientPayloadSweep(
                        senderAddress = wallet.address,
                        recipientAddress = conversation.peerAddress,
                        payloadHex = encryptedHex,
                        utxos = canonicalUtxos,
                        feeMultiplier = 5.0,
                        feePolicy = feePolicy,
                    )
                }.getOrElse { error ->
                    throw ChatPaymentSweepContractException(
                        reasonCode = "native_exact_plan_rejected",
                        cause = error,
                    )
                }
            // This rejects any plan that does not spend exactly totalSompi, charges no fee,
            // charges the whole total, or leaves the recipient anything other than total minus
            // fee. For example, a total of 1000 with a fee of 20 requires a recipient amount of
            // 980.
            if (
                plan.totalInputSompi != totalSompi ||
                plan.feeSompi == 0uL ||
                plan.feeSompi >= totalSompi ||
                totalSompi - plan.feeSompi != plan.recipientAmountSompi
            ) {
                throw ChatPaymentSweepContractException("native_exact_plan_invariant")
            }
            // At convergence, the returned payload is the very one this plan was sized for, so the
            // planned fee matches the bytes that will be sent.
            if (plan.recipientAmountSompi == amountSompi) {
                return ResolvedExactSweepPayment(
                    recipientAmountSompi = amountSompi,
                    transportPayloadHex = encryptedHex,
                    binding =
                        ExactSweepOutboxBinding(
                            inputFingerprint = inputFingerprint,
                            totalInputSompi = totalSompi,
                            feeSompi = plan.feeSompi,
                        ),
                )
            }
            // For example, a total of 1000 starts at 999. A plan with a fee of 20 gives 980, so
            // the next round encodes 980. If that plan's fee is still 20, it returns 980 and the
            // loop ends.
            amountSompi = plan.recipientAmountSompi
        }
        // This is reached only when 16 rounds pass without a plan returning the amount it was
        // given.
        throw ChatPaymentSweepContractException("payload_fee_fixed_point_unstable")
    }
}
