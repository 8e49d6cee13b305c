/*
 * Publishes the user's public contact profile as a signed transaction whose payload is the
 * profile's JSON, and returns the transaction id, fee and fee multiplier used. publish loads the
 * wallet, normalizes the inputs into a profile and picks a starting fee multiplier from the fee
 * settings and an optional mempool size. prepareTransaction then builds and signs the transaction,
 * and submitWithRetry broadcasts it. On spend-conflict or orphan errors submitWithRetry waits and
 * resubmits; on low-fee rejections it raises the multiplier and re-signs through
 * prepareTransaction. After success the signed transaction goes to PendingMessageUtxoCache, whose
 * entries prepareTransaction merges with freshly fetched UTXOs on later calls.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaAutomaticMempoolHintResolver
import com.alnemex.android.wallet.KaspaFeeEscalationPolicy
import com.alnemex.android.wallet.KaspaFeePolicyRuntimeSettings
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaMempoolInfoSource
import com.alnemex.android.wallet.KaspaSubmitErrorClassifier
import com.alnemex.android.wallet.KaspaTransactionBroadcaster
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.ToccataVGate
import com.alnemex.android.wallet.WalletRepository

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * mempoolInfoSource defaults to the broadcaster only when it also implements
 * KaspaMempoolInfoSource, otherwise null, and null turns off fetched mempool hints in
 * mempoolSizeHint.
 */
class PublicContactRegisterPublishService(
    private val utxoSource: KaspaUtxoSource = FallbackKaspaUtxoSource(),
    private val broadcaster: KaspaTransactionBroadcaster = KaspaGrpcNodeClient(),
    private val mempoolInfoSource: KaspaMempoolInfoSource? = broadcaster as? KaspaMempoolInfoSource,
    private val settingsProvider: () -> KaspaFeePolicySettings = { KaspaFeePolicyRuntimeSettings.current() }
) {
    internal suspend fun publish(
        walletRepository: WalletRepository,
        displayName: String,
        bio: String?,
        isPublic: Boolean,
        tags: List<String> = emptyList()
    ): PublicContactRegisterPublishResult {
        // The wallet is loaded on the IO dispatcher, and a missing wallet throws
        // IllegalStateException before any fee or network work starts.
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() } ?: error("Wallet fehlt.")
        val normalizedName = displayName.trim().ifEmpty { null } ?: error("Anzeigename fehlt.")
        // Whitespace-only bios become null; otherwise the trimmed text is cut to 240 characters.
        val normalizedBio = bio?.trim()?.ifEmpty { null }?.take(maxBioLength)
        // Blank tags are dropped before the cap of 8 is applied, so ["a", " ", "b"] yields ["a",
        // "b"] and never uses a slot on an empty tag.
        val normalizedTags = tags.mapNotNull { it.trim().ifEmpty { null } }.take(maxTags)
        val profile = PublicContactRegisterProfile(
            version = 1,
            displayName = normalizedName.take(maxDisplayNameLength),
            bio = normalizedBio,
            tags = normalizedTags,
            isPublic = isPublic,
            updatedAtMillis = System.currentTimeMillis()
        )
        // Settings and the mempool hint are read once here and reused for every retry, so all
        // escalation rounds share the same limits.
        val settings = settingsProvider().normalized
        val mempoolHint = mempoolSizeHint(settings)
        // The first decision uses retry attempt 0 without forced escalation; later rounds in
        // submitWithRetry force it.
        val decision = KaspaFeeEscalationPolicy.decision(
            settings = settings,
            mempoolSize = mempoolHint,
            retryAttempt = 0,
            forceEscalation = false
        )
        val feePolicy = ToccataVGate.resolve().nativePolicy
        val signed = prepareTransaction(
            privateKeyHex = wallet.privateKeyHex,
            address = wallet.address,
            profile = profile,
            feeMultiplier = decision.feeMultiplier,
            feePolicy = feePolicy
        )
        val submitted = submitWithRetry(
            privateKeyHex = wallet.privateKeyHex,
            address = wallet.address,
            profile = profile,
            initialSigned = signed,
            initialFeePolicy = feePolicy,
            initialFeeMultiplier = decision.feeMultiplier,
            settings = settings,
            mempoolSize = mempoolHint
        )
        val txId = submitted.txId
        // This uses the transaction that was actually accepted, which after fee escalation is a
        // re-signed one rather than the first.
        PendingMessageUtxoCache.addFromTransaction(
            txId = txId,
            transactionModelJson = submitted.signed.transactionModelJson,
            scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(wallet.address)
        )
        return PublicContactRegisterPublishResult(
            txId = txId,
            profile = profile,
            feeSompi = submitted.signed.feeSompi,
            feeMultiplier = submitted.feeMultiplier
        )
    }

    private suspend fun prepareTransaction(
        privateKeyHex: String,
        address: String,
        profile: PublicContactRegisterProfile,
        feeMultiplier: Double,
        feePolicy: NativeKaspaFeePolicy
    ): NativeSignedContextualMessageTransaction {
        val scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(address)
        // Pending entries are read before the fetch, because the catch below needs them to decide
        // whether a fetch failure can be ignored.
        val cachedPending = PendingMessageUtxoCache.list(scriptPublicKeyHex)
        // A failed fetch is tolerated only when pending outputs can still be spent.
        val realUtxos = withContext(Dispatchers.IO) {
            runCatching { utxoSource.fetchUtxos(address) }
                .getOrElse { error ->
                    if (cachedPending.isEmpty()) throw error
                    emptyList()
                }
        }
        // An outpoint present both on the node and in the cache is kept once, keyed on the
        // lowercased transaction id plus index. Coinbase outputs are excluded, and the list
        // reaches the signer sorted from smallest to largest amount.
        val spendableUtxos = (realUtxos + cachedPending)
            .filterNot(NativeKaspaUtxo::isCoinbase)
            .distinctBy { "${it.transactionIdHex.lowercase()}:${it.index}" }
            .sortedBy(NativeKaspaUtxo::amountSompi)
        // This require throws IllegalArgumentException, which submitWithRetry does not catch when
        // it happens during a rebuild.
        require(spendableUtxos.isNotEmpty()) { "Keine spendierbaren UTXOs gefunden. Bitte kurz warten und erneut speichern." }
        // With org.json, putting a null bio removes the key, so a profile without a bio has no
        // "bio" field at all.
        val json = JSONObject()
            .put("version", profile.version)
            .put("displayName", profile.displayName)
            .put("bio", profile.bio)
            .put("tags", JSONArray(profile.tags))
            .put("isPublic", profile.isPublic)
            .put("updatedAtMs", profile.updatedAtMillis)
            .toString()
        // The payload text is the scope constant, a colon and the JSON, and it is sent to the
        // signer as hex of its UTF-8 bytes.
        val payload = KasiaPayload.selfStash("$publicContactRegisterScope:$json")
        return NativeAlneMexCore.signContextualPayloadTransaction(
            privateKeyHex = privateKeyHex,
            senderAddress = address,
            payloadHex = Hex.encode(payload.toByteArray(Charsets.UTF_8)),
            utxos = spendableUtxos,
            feeMultiplier = feeMultiplier,
            feePolicy = feePolicy
        )
    }

    private suspend fun submitWithRetry(
        privateKeyHex: String,
        address: String,
        profile: PublicContactRegisterProfile,
        initialSigned: NativeSignedContextualMessageTransaction,
        initialFeePolicy: NativeKaspaFeePolicy,
        initialFeeMultiplier: Double,
        settings: KaspaFeePolicySettings,
        mempoolSize: Long?
    ): SubmittedPublicContactTransaction {
        // These locals carry state between loop iterations: the latest signed transaction, its
        // multiplier and fee policy, and two independent retry counters.
        var signed = initialSigned
        var feeMultiplier = initialFeeMultiplier
        var feePolicy = initialFeePolicy
        var escalationRound = 0
        var chainRetryCount = 0
        var feePolicyRefreshedForMultiplierRebuild = false

        while (true) {
            try {
                val txId = withContext(Dispatchers.IO) { broadcaster.submitTransaction(signed) }
                return SubmittedPublicContactTransaction(txId = txId, signed = signed, feeMultiplier = feeMultiplier)
            } catch (error: Throwable) {
                // Some errors still carry an id showing the network took the transaction, and
                // these count as success with that id.
                KaspaSubmitErrorClassifier.acceptedNetworkTxId(error)?.let { acceptedTxId ->
                    return SubmittedPublicContactTransaction(txId = acceptedTxId, signed = signed, feeMultiplier = feeMultiplier)
                }
                // Up to three conflict or orphan retries wait 2, 5 and then 10 seconds each and
                // resubmit the same signed transaction. After these are used up, such an error
                // reaches the low-fee check below and is rethrown unless it is also a low-fee
                // rejection.
                if (KaspaSubmitErrorClassifier.isSpendConflictOrOrphan(error) && chainRetryCount < chainRetryDelaysMillis.size) {
                    delay(chainRetryDelaysMillis[chainRetryCount])
                    chainRetryCount += 1
                    continue
                }
                // At most four fee escalation rounds.
                val canEscalate = settings.autoFeeEscalationRetryEnabled && escalationRound < 4
                if (!canEscalate || !KaspaSubmitErrorClassifier.isLowFeeRejection(error)) {
                    throw error
                }
                // The fee policy is refreshed once per publish, on the first low-fee rejection,
                // and kept for all later rounds.
                if (!feePolicyRefreshedForMultiplierRebuild) {
                    feePolicy = ToccataVGate.refreshAfterLowFee().nativePolicy
                    feePolicyRefreshedForMultiplierRebuild = true
                }
                escalationRound += 1
                val escalationDecision = KaspaFeeEscalationPolicy.decision(
                    settings = settings,
                    mempoolSize = mempoolSize,
                    retryAttempt = escalationRound,
                    forceEscalation = true
                )
                // A null floor means the error gave no usable multiplier, and 1.0 is used in the
                // maxOf below.
                val responseFloor = KaspaSubmitErrorClassifier.lowFeeRetryMultiplierFloor(
                    error = error,
                    currentMultiplier = feeMultiplier,
                    maxFeeMultiplier = settings.adaptiveFeeMaxMultiplier
                )
                val escalatedMultiplier = KaspaFeeEscalationPolicy.nextEscalatedMultiplier(
                    currentMultiplier = feeMultiplier,
                    retryAttempt = escalationRound,
                    maxFeeMultiplier = settings.adaptiveFeeMaxMultiplier
                )
                // Taking the maximum means the multiplier never falls. For example, a current 1.5
                // with decision 1.2, floor 2.0 and escalated 1.8 gives 2.0.
                feeMultiplier = maxOf(
                    feeMultiplier,
                    escalationDecision.feeMultiplier,
                    responseFloor ?: 1.0,
                    escalatedMultiplier
                )
                // The rebuild refetches UTXOs and re-signs, so it can throw the fetch or require
                // errors from prepareTransaction.
                signed = prepareTransaction(privateKeyHex, address, profile, feeMultiplier, feePolicy)
            }
        }
    }

    private suspend fun mempoolSizeHint(settings: KaspaFeePolicySettings): Long? {
        // A hint is needed only for adaptive fees or a positive proactive boost; otherwise null
        // skips the cache and the network.
        if (!settings.adaptiveFeeEnabled && settings.proactiveFeeBoostPercentage <= 0) return null
        KaspaFeePolicyRuntimeSettings.cachedMempoolSize()?.let { return it }
        val source = mempoolInfoSource ?: return null
        // A freshly fetched size is stored in the runtime cache, so the next publish can use it
        // without asking the node.
        return KaspaAutomaticMempoolHintResolver.fetchOptional(source)?.also { KaspaFeePolicyRuntimeSettings.updateMempoolSize(it) }
    }

    private companion object {
        const val publicContactRegisterScope: String = "public_contact_profile_v1"
        const val maxDisplayNameLength: Int = 80
        const val maxBioLength: Int = 240
        const val maxTags: Int = 8
        /**
         * The array's length sets how many conflict or orphan retries are made, and each entry is
         * the wait before that retry.
         */
        val chainRetryDelaysMillis: LongArray = longArrayOf(2_000L, 5_000L, 10_000L)
    }
}
