/*
 * Turns a private send plan into an unsigned transaction and rejects any result that does not
 * match the request. prepareUnsigned first binds the expected plan through the binder, and only a
 * Bound result goes on. The bound plan is checked field by field and converted into a build
 * request. A builder, native by default, turns that request into a transaction. The transaction is
 * then checked against the request's input total, fee and change amount. Any mismatch or thrown
 * exception becomes a ReplanRequired failure, while cancellation is rethrown.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeUnsignedPrivatePaymentTransaction
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.balance.WalletBalanceSpendClass
import java.util.concurrent.CancellationException

/**
 * Because this is a fun interface, any lambda that takes a request can replace the native builder
 * passed to prepareUnsigned.
 */
fun interface WalletPrivateSendUnsignedBuilder {
    fun build(
        request: WalletPrivateSendUnsignedBuildRequest,
    ): NativeUnsignedPrivatePaymentTransaction

    companion object {
        /**
         * Forwards each request field unchanged, by name, to the native core.
         */
        val Native: WalletPrivateSendUnsignedBuilder =
            WalletPrivateSendUnsignedBuilder { request ->
                NativeAlneMexCore.buildUnsignedPrivatePaymentTransaction(
                    recipientAddress = request.recipientAddress,
                    changeAddress = request.changeAddress,
                    recipientAmountSompi = request.recipientAmountSompi,
                    changeAmountSompi = request.changeAmountSompi,
                    plannedFeeSompi = request.plannedFeeSompi,
                    utxos = request.utxos,
                    feeMultiplier = request.feeMultiplier,
                    feePolicy = request.feePolicy,
                )
            }
    }
}

/**
 * The expected plan is used only to build failure reports; the build request itself comes from the
 * plan returned by bind.
 */
suspend fun WalletPrivateSendBinder.prepareUnsigned(
    configuration: WalletV2FeatureConfiguration,
    network: CoreNetwork,
    expectedPlan: WalletPrivateSendPlan,
    dependencies: WalletPrivateSendBinderDependencies,
    builder: WalletPrivateSendUnsignedBuilder = WalletPrivateSendUnsignedBuilder.Native,
): WalletPrivateSendPreparationResult {
    val boundPlan = when (val result = bind(configuration, network, expectedPlan, dependencies)) {
        WalletPrivateSendBindResult.Disabled -> return WalletPrivateSendPreparationResult.Disabled
        is WalletPrivateSendBindResult.Failed ->
            return WalletPrivateSendPreparationResult.Failed(result.report)
        is WalletPrivateSendBindResult.Bound -> result.value
    }

    // A failed require in unsignedBuildRequest throws IllegalArgumentException, and builder errors
    // are caught here too, so every validation or native error ends as ReplanRequired.
    return try {
        val request = boundPlan.unsignedBuildRequest()
        val unsigned = builder.build(request)
        // A transaction whose totals differ from the request is discarded, so callers never
        // receive a fee or change amount other than the planned one.
        if (!unsigned.matches(request)) {
            return WalletPrivateSendPreparationResult.Failed(
                failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired).report,
            )
        }
        WalletPrivateSendPreparationResult.Prepared(
            WalletPrivateSendPreparedTransaction(boundPlan = boundPlan, unsignedTransaction = unsigned),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        WalletPrivateSendPreparationResult.Failed(
            failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired).report,
        )
    }
}

/**
 * Builds the native request from the bound plan. A failed invariant throws through require, and an
 * input sum that overflows Long throws ArithmeticException.
 */
private fun WalletPrivateSendBoundPlan.unsignedBuildRequest(): WalletPrivateSendUnsignedBuildRequest {
    val boundInputs = plan.inputs
    // Accepts at least one and at most 4096 inputs.
    require(boundInputs.isNotEmpty() && boundInputs.size <= 4096)
    // A plan has change exactly when a claimed change record is present; having one without the
    // other is rejected.
    require((plan.change == null) == (claimedChange == null))
    // The recipient amount and the effective fee must both be strictly positive, so their later
    // toULong conversions never receive a negative value.
    require(
        plan.recipientAmountSompi > 0L &&
            plan.massAndFee.effectiveFeeSompi > 0L,
    )
    // The claimed record must match the planned change on every identity field and look unused:
    // active, with no identity, receive or contact exposure, no cluster, and no seen, used or
    // scanned time. The planned change must still be reserved, with script version 0. For a public
    // key hex K, the script must be exactly "20" + K + "ac".
    plan.change?.let { change ->
        val claimedChange = requireNotNull(claimedChange)
        // The change script must be the pay-to-pubkey script of the claimed address key.
        require(
            claimedChange.walletRootId == change.walletRootId &&
                claimedChange.network == change.network.wireName &&
                claimedChange.address == change.address &&
                claimedChange.derivationSchemeVersion == change.derivationSchemeVersion &&
                claimedChange.account == change.account &&
                claimedChange.chain == change.chain &&
                claimedChange.addressIndex == change.addressIndex &&
                claimedChange.compartment == change.compartment &&
                claimedChange.role == change.role &&
                claimedChange.state == "active" &&
                !claimedChange.activeForIdentity &&
                !claimedChange.activeForReceive &&
                !claimedChange.exposedToContacts &&
                claimedChange.clusterId == null &&
                claimedChange.firstSeenAtMillis == null &&
                claimedChange.lastUsedAtMillis == null &&
                claimedChange.lastScannedAtMillis == null &&
                change.state == "reserved" &&
                change.scriptVersion == 0 &&
                change.scriptPublicKeyHex == "20" + claimedChange.publicKeyHex + "ac",
        )
    }

    // Keys are "txid:index" strings, so the same transaction id with a different output index
    // counts as a separate outpoint.
    val seenOutpoints = HashSet<String>()
    // Math.addExact keeps this sum checked, and prepareUnsigned turns an overflow into
    // ReplanRequired.
    var inputTotalSompi = 0L
    // Each input must belong to the plan's wallet root and network and be available and of normal
    // spend class. Its amount must be positive, its output index must fit in a UInt, and its
    // transaction id must be 64 lowercase hex characters.
    val normalizedUtxos = boundInputs.map { input ->
        require(
            input.walletRootId == plan.request.walletRootId &&
                input.network == plan.request.network &&
                input.localSpendStatus == WalletPrivateSendLocalSpendStatus.Available &&
                input.spendClass == WalletBalanceSpendClass.Normal &&
                input.amountSompi > 0L &&
                input.blockDaaScore >= 0L &&
                input.outputIndex in 0L..UInt.MAX_VALUE.toLong() &&
                input.transactionId.isCanonicalLowerHex(byteCount = 32) &&
                input.scriptPublicKeyHex.isCanonicalLowerHex(),
        )
        // Each outpoint may be spent only once.
        require(seenOutpoints.add("${input.transactionId}:${input.outputIndex}"))
        inputTotalSompi = Math.addExact(inputTotalSompi, input.amountSompi)
        // isCoinbase is always false here. The range checks above make the toUInt and toULong
        // conversions lossless.
        NativeKaspaUtxo(
            transactionIdHex = input.transactionId,
            index = input.outputIndex.toUInt(),
            amountSompi = input.amountSompi.toULong(),
            blockDaaScore = input.blockDaaScore.toULong(),
            isCoinbase = false,
            scriptPublicKeyHex = input.scriptPublicKeyHex,
        )
    }
    // The recomputed sum must equal the plan's stated total; for example, inputs of 300 and 700
    // sompi need a totalInputSompi of 1000.
    require(inputTotalSompi == plan.totalInputSompi)
    // Without change, the change amount becomes 0 and the change address null.
    return WalletPrivateSendUnsignedBuildRequest(
        recipientAddress = plan.request.recipientAddress,
        changeAddress = claimedChange?.address,
        recipientAmountSompi = plan.recipientAmountSompi.toULong(),
        changeAmountSompi = (plan.change?.amountSompi ?: 0L).toULong(),
        plannedFeeSompi = plan.massAndFee.effectiveFeeSompi.toULong(),
        utxos = normalizedUtxos,
        feeMultiplier = plan.feePolicy.feeMultiplier,
        feePolicy = NativeKaspaFeePolicy(
            minStandardFeeSompiPerUnit =
                plan.feePolicy.minStandardFeeSompiPerUnit.toULong(),
            byteFactor = plan.feePolicy.byteFactor.toULong(),
        ),
    )
}

/**
 * The input total is summed again from the request's UTXOs rather than taken from the plan. The
 * recipient amount is not compared.
 */
private fun NativeUnsignedPrivatePaymentTransaction.matches(
    request: WalletPrivateSendUnsignedBuildRequest,
): Boolean {
    // This ULong fold cannot wrap, because the checked Long sum of the same amounts already stayed
    // within Long.MAX_VALUE.
    val inputTotal = request.utxos.fold(0uL) { accumulator, utxo ->
        accumulator + utxo.amountSompi
    }
    // Beyond the three amounts, the transaction id must be 32 bytes of lowercase hex and the
    // transaction hex and model JSON must be non-empty.
    return totalInputSompi == inputTotal &&
        feeSompi == request.plannedFeeSompi &&
        changeAmountSompi == request.changeAmountSompi &&
        transactionIdHex.isCanonicalLowerHex(byteCount = 32) &&
        transactionHex.isCanonicalLowerHex() &&
        transactionModelJson.isNotEmpty()
}

/**
 * Accepts only non-empty, even-length strings of 0-9 and a-f, so uppercase fails. When byteCount
 * is given, the length must be exactly twice it; for example, 32 bytes means 64 characters.
 */
private fun String.isCanonicalLowerHex(byteCount: Int? = null): Boolean =
    isNotEmpty() &&
        length % 2 == 0 &&
        all { character -> character in '0'..'9' || character in 'a'..'f' } &&
        (byteCount == null || length == byteCount * 2)
