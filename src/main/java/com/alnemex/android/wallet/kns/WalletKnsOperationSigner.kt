/*
 * Signs KNS operations for one wallet route and checks every transaction the native core returns
 * before handing it out. Chain operations follow a fixed order in prepareCommitReveal. The request
 * and its UTXOs are validated, the authorization receipt is consumed and a key-pair proof is run.
 * The core then builds a commit transaction, which is re-parsed and attested, and a reveal that
 * spends the commit output, which is attested against the commit's redeem script. signRaw handles
 * the one off-chain operation by signing the payload text itself. Every rejection goes through
 * fail with a WalletKnsOperationFailure kind, and the module-level helpers supply script encoding,
 * strict JSON access and Kaspa sighash hashing.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeKnsCommitContext
import com.alnemex.android.core.NativeKnsCommitTransaction
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaBech32
import com.alnemex.android.wallet.KaspaTransactionIdCalculator
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.json.JSONObject

/**
 * Binds one route, one key pair and one identity sequence; every intent it signs must name exactly
 * this route and sequence, and the core does all signing while this class redoes the checks it can
 * compute locally.
 */
class WalletKnsOperationSigner internal constructor(
    route: WalletAddressRoute,
    material: NativeWalletMaterial,
    private val identitySequence: Long,
    private val authorizationLedger: WalletKnsAuthorizationLedger,
    private val core: WalletKnsSigningCore
) : WalletKnsOperationSigning {

    /**
     * The signer keeps its own copy of the route, and every later route comparison and address
     * lookup reads this copy.
     */
    private val route = route.copy()
    private val privateKeyHex = material.privateKeyHex
    private val publicKeyHex = material.publicKeyHex
    private val address = material.address
    /**
     * Both public operations synchronize on this object, so one signer runs at most one operation
     * at a time.
     */
    private val lock = Any()

    override fun prepareCommitReveal(
        intent: WalletKnsOperationIntent,
        payload: String,
        utxos: List<NativeKaspaUtxo>,
        receipt: WalletKnsAuthorizationReceipt,
        nowMillis: Long,
        feeMultiplier: Double
    ): WalletKnsCommitRevealSigningResult = synchronized(lock) {
        // expectChainOperation = true rejects SetPrimaryDomain here; that operation can only go
        // through signRaw.
        val request = validateRequest(
            intent = intent,
            payload = payload,
            nowMillis = nowMillis,
            expectChainOperation = true
        )
        // NaN and infinities fail isFinite, and any finite value outside 1.0 to 100.0, such as 0.5
        // or 150.0, is rejected as an invalid intent.
        if (!feeMultiplier.isFinite() || feeMultiplier !in 1.0..100.0) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        // The returned map is the only source of input amounts that attestCommit later trusts;
        // amounts reported by the core are checked against it.
        val boundUtxos = validateUtxos(utxos)
        val revealTarget = WalletKnsRevealTargetPolicy.resolve(intent, route)
        // The receipt is consumed only after all local request and UTXO checks pass, but before
        // any core call, so a later build or attestation failure happens after consume has run.
        authorizationLedger.consume(receipt, intent, nowMillis)
        // Before any transaction is built, proves that privateKeyHex signs for publicKeyHex under
        // this intent hash.
        proveBoundKey(request.intentSha256)

        // Failures inside the core are reported as TransactionMismatch, unless they already carry
        // a failure kind.
        val commitResult = coreTransactionCall {
            core.buildCommit(
                privateKeyHex,
                route.address,
                request.payloadBytes.toHex(),
                intent.commitSompi!!.toULong(),
                intent.revealSompi!!.toULong(),
                utxos,
                feeMultiplier
            )
        }
        val attestedCommit = attestCommit(intent, request.payloadBytes, boundUtxos, commitResult)
        // The reveal is built on the transaction id that attestCommit recomputed from the model
        // JSON, not on a value taken directly from the core.
        val revealResult = coreTransactionCall {
            core.buildReveal(
                privateKeyHex,
                route.address,
                attestedCommit.transactionIdHex,
                commitResult.context,
                revealTarget,
                feeMultiplier
            )
        }
        val attestedReveal = attestReveal(
            intent = intent,
            commitTxId = attestedCommit.transactionIdHex,
            context = commitResult.context,
            revealTarget = revealTarget,
            signed = revealResult
        )
        // Fees are summed with overflow checking; for example, a commit fee of 500 plus a reveal
        // fee of 400 gives 900, which fails against a maxFeeSompi of 800.
        val totalFee = checkedAdd(attestedCommit.feeSompi, attestedReveal.feeSompi)
        if (totalFee > intent.maxFeeSompi) {
            fail(WalletKnsOperationFailure.FeeLimitExceeded)
        }
        // The reveal's only input is the commit output, so the reveal is returned flagged
        // allowOrphan, although attestReveal required the core to return it unflagged.
        WalletKnsCommitRevealSigningResult.locallyAttested(
            issuer = WalletKnsCommitRevealLocalAttestationSeal,
            intentSha256 = request.intentSha256,
            route = route,
            identitySequence = identitySequence,
            revealTargetAddress = revealTarget,
            signedCommit = commitResult.signed,
            signedReveal = revealResult.copy(allowOrphan = true)
        )
    }

    override fun signRaw(
        intent: WalletKnsOperationIntent,
        payload: String,
        receipt: WalletKnsAuthorizationReceipt,
        nowMillis: Long
    ): WalletKnsRawSigningResult = synchronized(lock) {
        // expectChainOperation = false accepts only SetPrimaryDomain.
        val request = validateRequest(
            intent = intent,
            payload = payload,
            nowMillis = nowMillis,
            expectChainOperation = false
        )
        authorizationLedger.consume(receipt, intent, nowMillis)
        proveBoundKey(request.intentSha256)
        // The raw payload text is signed, not a transaction hash; the signature must be 128
        // lowercase hex characters and must verify against publicKeyHex, otherwise the signer is
        // treated as changed.
        val signature = coreSignerStateCall { core.signRawUtf8(privateKeyHex, payload) }
        if (!isLowerHex(signature, SignatureHexLength) || !coreSignerStateCall {
                core.verifyRawUtf8(publicKeyHex, payload, signature)
            }
        ) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
        WalletKnsRawSigningResult(
            intentSha256 = request.intentSha256,
            route = route,
            identitySequence = identitySequence,
            rawMessage = payload,
            signatureHex = signature
        )
    }

    /**
     * Runs the checks shared by both operations and returns the intent hash together with the
     * payload's UTF-8 bytes; each check that fails throws through fail.
     */
    private fun validateRequest(
        intent: WalletKnsOperationIntent,
        payload: String,
        nowMillis: Long,
        expectChainOperation: Boolean
    ): ValidatedRequest {
        intent.validate(nowMillis)
        // Every operation except SetPrimaryDomain counts as a chain operation.
        val chainOperation = intent.operation != WalletKnsOperation.SetPrimaryDomain
        if (chainOperation != expectChainOperation) {
            fail(WalletKnsOperationFailure.UnsupportedOperation)
        }
        // Routes from the CompatibilityLegacy source are accepted only with identity sequence 0.
        val compatibility = route.source == WalletAddressRouteSource.CompatibilityLegacy
        // Owner and funding routes must both equal this signer's route, so an intent cannot fund
        // from one address and sign for another.
        if (intent.ownerRoute != route ||
            intent.fundingRoute != route ||
            intent.identitySequence != identitySequence ||
            compatibility && identitySequence != 0L
        ) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
        // The key material must describe the same address and public key as the route, and the
        // private key must be exactly 64 lowercase hex characters.
        if (address != route.address ||
            publicKeyHex != route.publicKeyHex ||
            !isLowerHex(privateKeyHex, PrivateKeyHexLength)
        ) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        // Chain payloads are capped at 520 bytes and raw payloads at 4096 bytes, both counted in
        // UTF-8 bytes rather than characters.
        val maxPayloadBytes = if (chainOperation) MaximumChainPayloadBytes else MaximumRawPayloadBytes
        // Empty payloads, NUL characters and lone surrogates are rejected before the SHA-256 hex
        // of the text is compared with the hash the intent committed to.
        if (payloadBytes.size !in 1..maxPayloadBytes ||
            payload.contains('\u0000') ||
            !isWellFormedUnicode(payload) ||
            Hashing.sha256Hex(payload) != intent.payloadSha256
        ) {
            fail(WalletKnsOperationFailure.PayloadMismatch)
        }
        validatePayloadSemantics(payload, intent)
        return ValidatedRequest(
            intentSha256 = intent.intentSha256(),
            payloadBytes = payloadBytes
        )
    }

    /**
     * Parses the payload as a JSON object and requires an exact key set and values that match the
     * intent for each operation; a non-object or unparsable payload is a PayloadMismatch.
     */
    private fun validatePayloadSemantics(
        payload: String,
        intent: WalletKnsOperationIntent
    ) {
        val decoded = try {
            JSONObject(payload)
        } catch (_: Exception) {
            fail(WalletKnsOperationFailure.PayloadMismatch)
        }
        val accepted = when (intent.operation) {
            // For example, {"op":"create","p":"domain","v":"alpha"} passes only when
            // intent.domainOrAsset is "alpha.kas".
            WalletKnsOperation.DomainInscribe -> {
                decoded.hasExactKeys("op", "p", "v") &&
                    decoded.strictPayloadString("op") == "create" &&
                    decoded.strictPayloadString("p") == "domain" &&
                    decoded.strictPayloadString("v")?.let { label ->
                        label.isCanonicalDomainLabel() &&
                            intent.domainOrAsset == "$label.kas"
                    } == true
            }
            // The timestamp must be an integer JSON number equal to createdAtMillis; a quoted
            // timestamp reads as null and fails.
            WalletKnsOperation.SetPrimaryDomain -> {
                decoded.hasExactKeys("domainId", "timestamp") &&
                    decoded.strictPayloadString("domainId") == intent.domainOrAsset &&
                    decoded.strictPayloadLong("timestamp") == intent.createdAtMillis
            }
            // The key must name a known profile field, and the value must have no surrounding
            // whitespace and fit that field's limit in code points; for example, a bio of 301 code
            // points fails.
            WalletKnsOperation.ProfileFieldUpdate -> {
                decoded.hasExactKeys("id", "key", "op", "value") &&
                    decoded.strictPayloadString("op") == "addProfile" &&
                    decoded.strictPayloadString("id") == intent.domainOrAsset &&
                    decoded.strictPayloadString("key")?.let { key ->
                        val value = decoded.strictPayloadString("value") ?: return@let false
                        val maximum = ProfileFieldMaximumLengths[key] ?: return@let false
                        value == value.trim() &&
                            value.codePointCount(0, value.length) <= maximum
                    } == true
            }
            // Both the domain id and the recipient address must match the intent exactly.
            WalletKnsOperation.DomainTransfer -> {
                decoded.hasExactKeys("id", "op", "p", "to") &&
                    decoded.strictPayloadString("op") == "transfer" &&
                    decoded.strictPayloadString("p") == "domain" &&
                    decoded.strictPayloadString("id") == intent.domainOrAsset &&
                    decoded.strictPayloadString("to") == intent.targetAddress
            }
        }
        if (!accepted) {
            fail(WalletKnsOperationFailure.PayloadMismatch)
        }
    }

    /**
     * Accepts 1 to 256 UTXOs, each paid to this route's own script, and returns them keyed by
     * outpoint in input order.
     */
    private fun validateUtxos(utxos: List<NativeKaspaUtxo>): Map<Outpoint, Long> {
        if (utxos.isEmpty() || utxos.size >= 257) {
            fail(WalletKnsOperationFailure.InputOwnershipMismatch)
        }
        val ownerScript = scriptForAddress(route.address)
            ?: fail(WalletKnsOperationFailure.InputOwnershipMismatch)
        val result = linkedMapOf<Outpoint, Long>()
        var total = 0L
        utxos.forEach { utxo ->
            val amount = supportedInputLong(utxo.amountSompi)
            // The output index is read as an unsigned 32-bit value, so an index of -1 becomes
            // 4294967295.
            val outpoint = Outpoint(utxo.transactionIdHex, utxo.index.toLong() and 0xffff_ffffL)
            // Rejects a malformed transaction id, a zero DAA score, coinbase outputs, non-positive
            // amounts and foreign scripts; a repeated outpoint makes put return the earlier amount
            // and fails.
            if (!isLowerHex(utxo.transactionIdHex, TransactionIdHexLength) ||
                utxo.blockDaaScore == 0UL ||
                utxo.isCoinbase ||
                amount <= 0L ||
                utxo.scriptPublicKeyHex != ownerScript ||
                result.put(outpoint, amount) != null
            ) {
                fail(WalletKnsOperationFailure.InputOwnershipMismatch)
            }
            // A sum of amounts past Long.MAX_VALUE fails as InputOwnershipMismatch.
            total = checkedInputAdd(total, amount)
        }
        return result
    }

    /**
     * Signs and verifies a four-line message, such as the domain tag, the intent hash, the address
     * and "7" joined by newlines, which shows that the private and public key belong together; any
     * exception or mismatch gives SignerStateChanged.
     */
    private fun proveBoundKey(intentSha256: String) {
        val message = buildString {
            append("ALNEMEX_KNS_KEY_PROOF_V1")
            append('\n')
            append(intentSha256)
            append('\n')
            append(route.address)
            append('\n')
            append(identitySequence.toString())
        }
        val signature = coreSignerStateCall { core.signRawUtf8(privateKeyHex, message) }
        if (!isLowerHex(signature, SignatureHexLength) || !coreSignerStateCall {
                core.verifyRawUtf8(publicKeyHex, message, signature)
            }
        ) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
    }

    /**
     * Checks the signed commit against the bound UTXOs, the intent amounts and a redeem script
     * rebuilt from the payload; it returns the parsed transaction, whose id and fee the caller
     * uses next.
     */
    private fun attestCommit(
        intent: WalletKnsOperationIntent,
        payloadBytes: ByteArray,
        boundUtxos: Map<Outpoint, Long>,
        commit: NativeKnsCommitTransaction
    ): AttestedTransaction {
        val transaction = attestTransaction(commit.signed)
        // A commit marked allowOrphan, or one with more inputs than bound UTXOs, is rejected
        // before any per-input work.
        if (commit.signed.allowOrphan || transaction.inputs.size > boundUtxos.size) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val seenInputs = linkedSetOf<Outpoint>()
        var sourceTotal = 0L
        // Each input must be one of the validated UTXOs and may appear only once; its bound
        // amount, not any core-reported figure, feeds the source total.
        transaction.inputs.forEach { input ->
            val amount = boundUtxos[input] ?: fail(WalletKnsOperationFailure.TransactionMismatch)
            if (!seenInputs.add(input)) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            sourceTotal = checkedAdd(sourceTotal, amount)
        }
        if (sourceTotal != transaction.totalInputSompi ||
            commit.context.commitAmountSompi != intent.commitSompi!!.toULong() ||
            commit.context.revealAmountSompi != intent.revealSompi!!.toULong()
        ) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        // Each commit input must carry a valid signature over the owner script and that input's
        // bound amount, with no redeem push after the sighash byte.
        transaction.inputs.forEachIndexed { inputIndex, outpoint ->
            val amount = boundUtxos[outpoint] ?: fail(WalletKnsOperationFailure.TransactionMismatch)
            verifyTransactionSignature(transaction, inputIndex, ownerScript, amount, null)
        }
        val redeemScript = expectedRedeemScript(payloadBytes)
        // The script hash is an unkeyed BLAKE2b-256 of the redeem script, and it must match the
        // commit address payload and the script inside the commit output.
        val scriptHash = blake2b256(redeemScript)
        val commitAddress = KaspaAddress.decode(commit.context.commitAddress)
            ?: fail(WalletKnsOperationFailure.TransactionMismatch)
        // Any network other than mainnet expects the kaspatest prefix.
        val expectedPrefix = if (route.network.wireName == "mainnet") "kaspa" else "kaspatest"
        // Pay-to-script-hash: OP_BLAKE2B <32-byte hash> OP_EQUAL
        val expectedCommitScript = "aa20${scriptHash.toHex()}87"
        // Re-encoding the decoded address and comparing it as a string rejects non-canonical
        // spellings of the same commit address.
        if (commit.context.redeemScriptHex != redeemScript.toHex() ||
            commitAddress.hrp != expectedPrefix ||
            commitAddress.type != KaspaAddressType.ScriptHash ||
            !commitAddress.payload.contentEquals(scriptHash) ||
            KaspaBech32.encode(commitAddress.hrp, commitAddress.type.version, commitAddress.payload) !=
                commit.context.commitAddress ||
            commit.context.commitScriptPublicKeyHex != expectedCommitScript
        ) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val commitOutputIndex = commit.context.commitOutputIndex.toInt()
        // The context's output index must exist in the transaction, and that output must carry
        // exactly commitSompi to the expected script-hash script.
        val commitOutput = transaction.outputs.getOrElse(commitOutputIndex) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        if (commitOutput.amountSompi != intent.commitSompi ||
            commitOutput.scriptPublicKeyHex != expectedCommitScript
        ) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        var changeTotal = 0L
        // Every output other than the commit output must pay back to the owner script.
        transaction.outputs.forEachIndexed { index, output ->
            if (index != commitOutputIndex) {
                if (output.scriptPublicKeyHex != ownerScript) {
                    fail(WalletKnsOperationFailure.TransactionMismatch)
                }
                changeTotal = checkedAdd(changeTotal, output.amountSompi)
            }
        }
        // The reported output amount must equal the change alone; for example, inputs of 10000, a
        // commit of 3000 and a fee of 500 need change and a reported output amount of 6500.
        if (transaction.outputAmountSompi != changeTotal) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        return transaction
    }

    /**
     * Checks that the reveal spends only the commit output, carries a signature that pushes the
     * commit's redeem script, and pays revealSompi to the reveal target plus at most one change
     * output.
     */
    private fun attestReveal(
        intent: WalletKnsOperationIntent,
        commitTxId: String,
        context: NativeKnsCommitContext,
        revealTarget: String,
        signed: NativeSignedContextualMessageTransaction
    ): AttestedTransaction {
        if (signed.allowOrphan) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val transaction = attestTransaction(signed)
        val expectedInput = Outpoint(
            transactionIdHex = commitTxId,
            index = context.commitOutputIndex.toLong() and 0xffff_ffffL
        )
        // The reveal must have exactly one input, the commit outpoint, and its input total must
        // equal commitSompi.
        if (transaction.inputs != listOf(expectedInput) ||
            transaction.totalInputSompi != intent.commitSompi
        ) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val redeemScript = context.redeemScriptHex.hexBytes()
        // The expected redeem push is built with the same length encoding as writePushData, so a
        // 520-byte payload script gets an OP_PUSHDATA2 prefix.
        val redeemPush = ByteArrayOutputStream()
            .also { output -> writePushData(output, redeemScript) }
            .toByteArray()
            .toHex()
        verifyTransactionSignature(
            transaction = transaction,
            inputIndex = 0,
            utxoScriptPublicKeyHex = context.commitScriptPublicKeyHex,
            utxoAmountSompi = supportedLong(context.commitAmountSompi),
            expectedRedeemPushHex = redeemPush
        )
        val revealAmount = intent.revealSompi!!
        val revealScript = scriptForAddress(revealTarget)
            ?: fail(WalletKnsOperationFailure.TransactionMismatch)
        // A reveal amount of 0 means no target output is expected; otherwise the first output must
        // pay exactly that amount to the target's script.
        val remainingOutputs = if (revealAmount > 0L) {
            val first = transaction.outputs.firstOrNull()
                ?: fail(WalletKnsOperationFailure.TransactionMismatch)
            if (first.amountSompi != revealAmount || first.scriptPublicKeyHex != revealScript) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            transaction.outputs.drop(1)
        } else {
            transaction.outputs
        }
        // For example, a commit of 3000, a reveal of 1000 and a fee of 400 need outputs of 1000 to
        // the target and 1600 change, with a reported output amount of 1600.
        if (remainingOutputs.size > 1 || remainingOutputs.any { it.scriptPublicKeyHex != ownerScript }) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        var changeTotal = 0L
        remainingOutputs.forEach { output ->
            changeTotal = checkedAdd(changeTotal, output.amountSompi)
        }
        if (transaction.outputAmountSompi != changeTotal) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        return transaction
    }

    /**
     * Parses the core's transaction model JSON under strict shape rules and returns its inputs,
     * signature scripts, outputs and amounts; unexpected exceptions become TransactionMismatch.
     */
    private fun attestTransaction(signed: NativeSignedContextualMessageTransaction): AttestedTransaction {
        return try {
            val transactionIdHex = signed.transactionIdHex?.takeIf { isLowerHex(it, TransactionIdHexLength) }
            // The hex and the model are each capped at 1 MiB in UTF-8 bytes, the transaction hex
            // must be non-empty lowercase hex, any payload hex is refused, and the transaction id
            // must be 64 lowercase hex characters.
            if (signed.transactionHex.toByteArray(Charsets.UTF_8).size > MaximumEnvelopeBytes ||
                signed.transactionModelJson.toByteArray(Charsets.UTF_8).size > MaximumEnvelopeBytes ||
                !signed.transactionHex.isCanonicalHex(allowEmpty = false) ||
                signed.payloadHex.isNotEmpty() ||
                transactionIdHex == null
            ) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            val model = JSONObject(signed.transactionModelJson)
            // Key sets must match exactly, so extra or missing fields are rejected instead of
            // ignored.
            model.requireKeys(TransactionKeys)
            // Only version 0, lock time 0, an all-zero subnetwork id, zero gas and an empty
            // payload pass; kaspaSighashHex writes these same fixed values.
            if (model.strictLong("version") != 0L ||
                model.strictLong("lockTime") != 0L ||
                model.strictModelString("subnetworkId") != "0000000000000000000000000000000000000000" ||
                model.strictLong("gas") != 0L ||
                model.strictModelString("payload").isNotEmpty() ||
                model.strictLong("mass") < 0L
            ) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            val inputsJson = model.getJSONArray("inputs")
            if (inputsJson.length() !in 1..256) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            val inputs = ArrayList<Outpoint>(inputsJson.length())
            val signatureScripts = ArrayList<String>(inputsJson.length())
            for (index in 0 until inputsJson.length()) {
                val inputJson = inputsJson.getJSONObject(index)
                inputJson.requireKeys(InputKeys)
                val previous = inputJson.getJSONObject("previousOutpoint")
                previous.requireKeys(OutpointKeys)
                val txId = previous.strictModelString("transactionId")
                val outputIndex = previous.strictLong("index")
                val signatureScript = inputJson.strictModelString("signatureScript")
                // Every input must use sequence 0 and a sigOpCount of 1, which are the values
                // kaspaSighashHex assumes.
                if (!isLowerHex(txId, TransactionIdHexLength) ||
                    outputIndex !in 0L..0xffff_ffffL ||
                    !signatureScript.isCanonicalHex(allowEmpty = false) ||
                    signatureScript.length > MaximumScriptHexCharacters ||
                    inputJson.strictLong("sequence") != 0L ||
                    inputJson.strictLong("sigOpCount") != 1L
                ) {
                    fail(WalletKnsOperationFailure.TransactionMismatch)
                }
                inputs += Outpoint(txId, outputIndex)
                signatureScripts += signatureScript
            }
            val outputsJson = model.getJSONArray("outputs")
            // Transactions may have at most two outputs, enough for one payment or commit output
            // and one change output.
            if (outputsJson.length() !in 1..2) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            val outputs = ArrayList<TransactionOutput>(outputsJson.length())
            for (index in 0 until outputsJson.length()) {
                val outputJson = outputsJson.getJSONObject(index)
                outputJson.requireKeys(OutputKeys)
                val scriptJson = outputJson.getJSONObject("scriptPublicKey")
                scriptJson.requireKeys(ScriptKeys)
                val amount = outputJson.strictLong("amount")
                val scriptHex = scriptJson.strictModelString("scriptPublicKey")
                // Output amounts must be positive and scripts must use version 0 and be non-empty
                // lowercase hex within the length cap.
                if (amount <= 0L ||
                    scriptJson.strictLong("version") != 0L ||
                    !scriptHex.isCanonicalHex(allowEmpty = false) ||
                    scriptHex.length > MaximumScriptHexCharacters
                ) {
                    fail(WalletKnsOperationFailure.TransactionMismatch)
                }
                outputs += TransactionOutput(amount, scriptHex)
            }
            val totalInput = supportedLong(signed.totalInputSompi)
            val fee = supportedLong(signed.feeSompi)
            val reportedOutput = supportedLong(signed.outputAmountSompi)
            var outputTotal = 0L
            outputs.forEach { output -> outputTotal = checkedAdd(outputTotal, output.amountSompi) }
            // The fee must be positive and the outputs plus the fee must equal the reported input
            // total, and the id recomputed from the model JSON must equal the reported id.
            if (fee <= 0L ||
                checkedAdd(outputTotal, fee) != totalInput ||
                KaspaTransactionIdCalculator.transactionIdHexFromModelJson(
                    signed.transactionModelJson
                ) != transactionIdHex
            ) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            AttestedTransaction(
                inputs = inputs,
                signatureScriptHexes = signatureScripts,
                outputs = outputs,
                totalInputSompi = totalInput,
                feeSompi = fee,
                outputAmountSompi = reportedOutput,
                transactionIdHex = transactionIdHex
            )
        } catch (error: WalletKnsOperationException) {
            // Failures already classified pass through unchanged instead of being turned into
            // TransactionMismatch.
            throw error
        } catch (_: Exception) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
    }

    // <pubkey> OP_CHECKSIG OP_FALSE OP_IF "kns" OP_0 <payload> OP_ENDIF
    private fun expectedRedeemScript(payload: ByteArray): ByteArray {
        // Writes the 32-byte x-only key push, the opcode bytes and two data pushes; with a 3-byte
        // tag and a 200-byte payload, the payload push starts 0x4c 0xc8.
        return ByteArrayOutputStream().run {
            write(0x20)
            write(route.publicKeyHex.hexBytes())
            write(0xac)
            write(0x00)
            write(0x63)
            writePushData(this, "kns".toByteArray(Charsets.UTF_8))
            write(0x00)
            writePushData(this, payload)
            write(0x68)
            toByteArray()
        }
    }

    /**
     * Checks that the signature script is a single 65-byte push, holding a 64-byte signature and
     * the sighash byte 0x01, optionally followed by a redeem push, and verifies the signature
     * against the recomputed sighash.
     */
    private fun verifyTransactionSignature(
        transaction: AttestedTransaction,
        inputIndex: Int,
        utxoScriptPublicKeyHex: String,
        utxoAmountSompi: Long,
        expectedRedeemPushHex: String?
    ) {
        val signatureScript = transaction.signatureScriptHexes.getOrElse(inputIndex) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        // With no redeem push the suffix is "01", so the script must be "41" followed by 128 hex
        // signature characters and "01", 132 characters in total.
        val suffix = "01${expectedRedeemPushHex.orEmpty()}"
        if (!signatureScript.startsWith("41") ||
            !signatureScript.endsWith(suffix) ||
            signatureScript.length != suffix.length + 130
        ) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        // Characters 2 to 129 hold the signature, just after the 0x41 push byte.
        val signatureHex = signatureScript.substring(2, 130)
        if (!isLowerHex(signatureHex, SignatureHexLength)) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val sighashHex = kaspaSighashHex(
            transaction = transaction,
            inputIndex = inputIndex,
            utxoScriptPublicKeyHex = utxoScriptPublicKeyHex,
            utxoAmountSompi = utxoAmountSompi
        )
        if (!coreTransactionCall {
                core.verifyRawHex(publicKeyHex, sighashHex, signatureHex)
            }
        ) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
    }

    /**
     * Builds the per-input signing preimage from hashed outpoints, sequences, sigOp bytes and
     * outputs, together with the spent UTXO's script and amount, and returns its keyed BLAKE2b
     * hash as hex.
     */
    private fun kaspaSighashHex(
        transaction: AttestedTransaction,
        inputIndex: Int,
        utxoScriptPublicKeyHex: String,
        utxoAmountSompi: Long
    ): String {
        val input = transaction.inputs.getOrElse(inputIndex) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val script = utxoScriptPublicKeyHex.hexBytes()
        if (script.isEmpty() || utxoAmountSompi <= 0L) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        val previous = ByteArrayOutputStream()
        val sequences = ByteArrayOutputStream()
        val sighashTypes = ByteArrayOutputStream()
        // Each input adds its 32-byte id and little-endian index to the outpoint stream, a zero
        // sequence, and one 0x01 byte to match the required sigOpCount of 1.
        transaction.inputs.forEach { transactionInput ->
            previous.write(transactionInput.transactionIdHex.hexBytes())
            writeU32Le(previous, transactionInput.index)
            writeU64Le(sequences, 0L)
            sighashTypes.write(0x01)
        }
        val outputs = ByteArrayOutputStream()
        // Each output is written as an 8-byte amount, a 2-byte script version of 0, an 8-byte
        // script length and the script bytes.
        transaction.outputs.forEach { output ->
            val scriptBytes = output.scriptPublicKeyHex.hexBytes()
            writeU64Le(outputs, output.amountSompi)
            writeU16Le(outputs, 0)
            writeU64Le(outputs, scriptBytes.size.toLong())
            outputs.write(scriptBytes)
        }
        val stream = ByteArrayOutputStream()
        // The preimage begins with transaction version 0 as two little-endian bytes.
        writeU16Le(stream, 0)
        stream.write(kaspaSigningHash(previous.toByteArray()))
        stream.write(kaspaSigningHash(sequences.toByteArray()))
        stream.write(kaspaSigningHash(sighashTypes.toByteArray()))
        // Next come the signed input's outpoint, its script version, the length-prefixed UTXO
        // script, the UTXO amount, sequence 0 and sigOpCount 1.
        stream.write(input.transactionIdHex.hexBytes())
        writeU32Le(stream, input.index)
        writeU16Le(stream, 0)
        writeU64Le(stream, script.size.toLong())
        stream.write(script)
        writeU64Le(stream, utxoAmountSompi)
        writeU64Le(stream, 0L)
        stream.write(0x01)
        stream.write(kaspaSigningHash(outputs.toByteArray()))
        // Lock time 0, a 20-byte zero subnetwork id and zero gas follow, matching the values
        // attestTransaction requires.
        writeU64Le(stream, 0L)
        stream.write(ByteArray(20))
        writeU64Le(stream, 0L)
        // Thirty-two zero bytes fill the payload-hash position, because only empty payloads reach
        // this point; the closing 0x01 is the sighash type.
        stream.write(ByteArray(32))
        stream.write(0x01)
        return kaspaSigningHash(stream.toByteArray()).toHex()
    }

    /**
     * The owner script is recomputed on every read, and a non-canonical route address fails as
     * InputOwnershipMismatch wherever the property is read.
     */
    private val ownerScript: String
        get() = scriptForAddress(route.address)
            ?: fail(WalletKnsOperationFailure.InputOwnershipMismatch)

    companion object {
        // Wires the signer to the native signing core with the given fee policy.
        fun native(
            route: WalletAddressRoute,
            material: NativeWalletMaterial,
            identitySequence: Long,
            authorizationLedger: WalletKnsAuthorizationLedger,
            feePolicy: NativeKaspaFeePolicy
        ): WalletKnsOperationSigner {
            return WalletKnsOperationSigner(
                route = route,
                material = material,
                identitySequence = identitySequence,
                authorizationLedger = authorizationLedger,
                core = NativeAlneMexCoreWalletKnsSigningCore(feePolicy)
            )
        }
    }
}

private const val ZeroSubnetworkId = "0000000000000000000000000000000000000000"
/**
 * 1 MiB, applied to both the transaction hex and the model JSON.
 */
private const val MaximumEnvelopeBytes = 1_048_576
private const val SignatureHexLength = 128
private const val PrivateKeyHexLength = 64
private const val KeyProofDomain = "ALNEMEX_KNS_KEY_PROOF_V1"
private const val MaximumRawPayloadBytes = 4096
/**
 * Caps the inscribed chain payload that goes into the redeem script.
 */
private const val MaximumChainPayloadBytes = 520
private const val MaximumScriptHexCharacters = 16_384
private const val MaximumUtxos = 256
private const val MaximumFeeMultiplier = 100.0
private const val TransactionIdHexLength = 64
/**
 * Key for the keyed BLAKE2b used in sighash hashing; script hashes use the unkeyed form.
 */
private val KaspaSigningHashKey = "TransactionSigningHash".toByteArray(Charsets.UTF_8)
/**
 * Profile field limits are counted in Unicode code points; keys not listed are rejected.
 */
private val ProfileFieldMaximumLengths = mapOf(
    "redirectUrl" to 2_048,
    "avatarUrl" to 2_048,
    "bannerUrl" to 2_048,
    "bio" to 300,
    "x" to 64,
    "website" to 2_048,
    "telegram" to 64,
    "discord" to 128,
    "contactEmail" to 254,
    "github" to 64
)
/**
 * The exact JSON key sets that requireKeys demands at each level of the transaction model.
 */
private val TransactionKeys = setOf("version", "inputs", "outputs", "lockTime", "subnetworkId", "gas", "payload", "mass")
private val InputKeys = setOf("previousOutpoint", "signatureScript", "sequence", "sigOpCount")
private val OutpointKeys = setOf("transactionId", "index")
private val OutputKeys = setOf("amount", "scriptPublicKey")
private val ScriptKeys = setOf("version", "scriptPublicKey")

/**
 * Maps a canonical address to its locking-script hex and returns null when the address does not
 * decode or is not in canonical form.
 */
internal fun scriptForAddress(address: String): String? {
    val decoded = KaspaAddress.decode(address) ?: return null
    // Only canonical (trimmed, lowercase, re-encodable) addresses are accepted.
    if (address != address.trim().lowercase(Locale.US) ||
        KaspaBech32.encode(decoded.hrp, decoded.type.version, decoded.payload) != address
    ) {
        return null
    }
    return when (decoded.type) {
        // A Schnorr key address gives a 32-byte push followed by 0xac, and an ECDSA key address
        // gives a 33-byte push followed by 0xab.
        KaspaAddressType.PubKey -> "20${decoded.payload.toHex()}ac"
        KaspaAddressType.PubKeyEcdsa -> "21${decoded.payload.toHex()}ab"
        // A script-hash address gives the same BLAKE2b, 32-byte push, equality form that
        // attestCommit expects for the commit output.
        KaspaAddressType.ScriptHash -> "aa20${decoded.payload.toHex()}87"
    }
}

// Script push: direct length up to 75, then OP_PUSHDATA1 (0x4c) or OP_PUSHDATA2 (0x4d).
private fun writePushData(output: java.io.ByteArrayOutputStream, value: ByteArray) = with(output) {
    // For example, 3 bytes are written as 0x03 and the bytes, 200 bytes as 0x4c 0xc8, and 300
    // bytes as 0x4d 0x2c 0x01 in little-endian order.
    when {
        value.isEmpty() -> write(0)
        value.size <= 75 -> write(value.size)
        value.size <= 255 -> { write(0x4c); write(value.size) }
        else -> { write(0x4d); write(value.size and 0xff); write((value.size ushr 8) and 0xff) }
    }
    if (value.isNotEmpty()) {
        write(value)
    }
}

/**
 * Fails unless the object's keys equal the expected set exactly, in any order.
 */
private fun JSONObject.requireKeys(expected: Set<String>) =
    if (keys().asSequence().toSet() != expected) fail(
        WalletKnsOperationFailure.TransactionMismatch
    ) else Unit

/**
 * Accepts only integer JSON values, so 1.0 or "1" fails.
 */
private fun JSONObject.strictLong(name: String): Long = when (val value = get(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> fail(WalletKnsOperationFailure.TransactionMismatch)
}

private fun JSONObject.strictModelString(name: String): String =
    get(name) as? String ?: fail(WalletKnsOperationFailure.TransactionMismatch)

private fun JSONObject.hasExactKeys(vararg expected: String): Boolean =
    keys().asSequence().toSet() == expected.toSet()

/**
 * Returns null for a missing key or a value that is not a string, so comparisons with it fail.
 */
private fun JSONObject.strictPayloadString(name: String): String? = opt(name) as? String

private fun JSONObject.strictPayloadLong(name: String): Long? = when (val value = opt(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

/**
 * Values above 2^63 - 1 cannot become a signed Long and are rejected.
 */
private fun supportedLong(value: ULong): Long =
    if (value > Long.MAX_VALUE.toULong()) fail(
        WalletKnsOperationFailure.TransactionMismatch
    ) else value.toLong()

private fun supportedInputLong(value: ULong): Long =
    if (value > Long.MAX_VALUE.toULong()) fail(
        WalletKnsOperationFailure.InputOwnershipMismatch
    ) else value.toLong()

/**
 * Overflowing sums of input amounts become InputOwnershipMismatch, while checkedAdd reports the
 * same case as TransactionMismatch.
 */
private fun checkedInputAdd(lhs: Long, rhs: Long): Long = try {
    Math.addExact(lhs, rhs)
} catch (_: ArithmeticException) {
    fail(WalletKnsOperationFailure.InputOwnershipMismatch)
}

private fun checkedAdd(lhs: Long, rhs: Long): Long = try {
    Math.addExact(lhs, rhs)
} catch (_: ArithmeticException) {
    fail(WalletKnsOperationFailure.TransactionMismatch)
}

private fun blake2b256(value: ByteArray): ByteArray {
    val digest = Blake2bDigest(256)
    digest.update(value, 0, value.size)
    return ByteArray(32).also { digest.doFinal(it, 0) }
}

private fun kaspaSigningHash(value: ByteArray): ByteArray {
    val digest = Blake2bDigest(KaspaSigningHashKey, 32, null, null)
    digest.update(value, 0, value.size)
    return ByteArray(32).also { digest.doFinal(it, 0) }
}

// BIP-340 Schnorr verification over secp256k1 with an x-only public key.
internal fun verifyBip340RawHex(publicKeyHex: String, messageHex: String, signatureHex: String): Boolean =
    runCatching {
        // Checks a 64-byte Schnorr signature over a 32-byte message with a 32-byte x-only key;
        // malformed hex, points off the curve and any exception give false.
        if (!isLowerHex(publicKeyHex, 64) || !isLowerHex(messageHex, 64) || !isLowerHex(signatureHex, 128)) {
            return@runCatching false
        }
        val curve = CustomNamedCurves.getByName("secp256k1") ?: return@runCatching false
        val xOnly = publicKeyHex.hexBytes()
        // The 0x02 prefix lifts the x-only key to the point with even y.
        val compressed = byteArrayOf(0x02) + xOnly
        val publicPoint = curve.curve.decodePoint(compressed).normalize()
        val signature = signatureHex.hexBytes()
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        // r must be below the field prime and s below the group order.
        if (r >= curve.curve.field.characteristic || s >= curve.n) {
            return@runCatching false
        }
        // The challenge is SHA-256 of the tag hash written twice, then r, the key and the message,
        // reduced mod n.
        val tagHash = MessageDigest.getInstance("SHA-256").digest("BIP0340/challenge".toByteArray(Charsets.UTF_8))
        val challengeInput = tagHash + tagHash + signature.copyOfRange(0, 32) + xOnly +
            messageHex.hexBytes()
        val challenge = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(challengeInput)).mod(curve.n)
        // Computes R = sG - eP; the signature is valid only if R is finite, has even y and has x
        // equal to r.
        val commitment = curve.g.multiply(s).subtract(publicPoint.multiply(challenge)).normalize()
        !commitment.isInfinity &&
            !commitment.affineYCoord.toBigInteger().testBit(0) &&
            commitment.affineXCoord.toBigInteger() == r
    }.getOrDefault(false)

/**
 * Accepts labels made only of lowercase ASCII letters, digits and hyphens with no hyphen at either
 * end; for example, "my-name" passes, while "-x" and "Ab" fail.
 */
private fun String.isCanonicalDomainLabel(): Boolean =
    isNotEmpty() && toByteArray(Charsets.UTF_8).size <= 255 &&
        !startsWith('-') && !endsWith('-') && all { it in '0'..'9' || it in 'a'..'z' || it == '-' }

/**
 * Writes the low 16 bits little-endian; for example, 0x0102 becomes 02 01.
 */
private fun writeU16Le(output: java.io.ByteArrayOutputStream, value: Int) {
    output.write(value and 0xff)
    output.write((value ushr 8) and 0xff)
}

/**
 * Writes the low 32 bits little-endian; for example, 1 becomes 01 00 00 00.
 */
private fun writeU32Le(output: java.io.ByteArrayOutputStream, value: Long) {
    repeat(4) { index -> output.write(((value ushr (index * 8)) and 0xff).toInt()) }
}

private fun writeU64Le(output: java.io.ByteArrayOutputStream, value: Long) {
    repeat(8) { index -> output.write(((value ushr (index * 8)) and 0xff).toInt()) }
}

/**
 * Reads each pair of characters as one base-16 byte, so the input is expected to have even length.
 */
private fun String.hexBytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Masks each byte to 0 to 255 before formatting, so -1 becomes "ff".
 */
private fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(Locale.US, it.toInt() and 0xff) }

/**
 * Only lowercase hex is canonical, so "0A" and odd lengths fail.
 */
private fun String.isCanonicalHex(allowEmpty: Boolean): Boolean =
    (allowEmpty || isNotEmpty()) && length % 2 == 0 && all { it in '0'..'9' || it in 'a'..'f' }

// Rejects unpaired UTF-16 surrogates.
private fun isWellFormedUnicode(value: String): Boolean {
    // Walks UTF-16 units, skipping a high surrogate only together with the low surrogate after it;
    // "a" followed by a lone high surrogate returns false.
    var index = 0
    while (index < value.length) {
        val current = value[index]
        when {
            Character.isHighSurrogate(current) -> {
                if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) return false
                index += 2
            }
            Character.isLowSurrogate(current) -> return false
            else -> index++
        }
    }
    return true
}

/**
 * Every exception from the block, including classified ones, becomes SignerStateChanged.
 */
private inline fun <T> coreSignerStateCall(block: () -> T): T =
    try {
        block()
    } catch (_: Exception) {
        fail(WalletKnsOperationFailure.SignerStateChanged)
    }

/**
 * Classified failures pass through, and any other exception becomes TransactionMismatch.
 */
private inline fun <T> coreTransactionCall(block: () -> T): T =
    try {
        block()
    } catch (error: WalletKnsOperationException) {
        throw error
    } catch (_: Exception) {
        fail(WalletKnsOperationFailure.TransactionMismatch)
    }
