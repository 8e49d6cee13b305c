/*
 * Bridges Kotlin callers to a native library: each public or internal function turns its arguments
 * into strings, byte arrays, Ints, Longs or a Double, calls one private external function, and
 * either returns the native string unchanged or splits it on newline characters into a typed
 * result. Unsigned amounts are range-checked before they are narrowed to signed Long for the
 * native side. UTXO lists are flattened into one tab-separated line per entry. The object holds no
 * mutable state of its own; its only setup is loading the library once, which must finish before
 * any external function can be called.
 */
package com.alnemex.android.core

object NativeAlneMexCore {
    /**
     * Runs once, when the object is first touched, so the library is loaded before any wrapper
     * reaches an external call. If loading fails, the JVM reports the object's initialization as
     * failed, and later accesses to the object fail as well instead of retrying.
     */
    init {
        System.loadLibrary("alnemex_core")
    }

    /**
     * The only JSON-style entry point here that is public rather than internal; the native string
     * is returned as is, with no parsing or checks on this side.
     */
    fun inspectToccataTransactionV1(transactionModelJson: String): String =
        inspectToccataTransactionV1JsonNative(transactionModelJson)

    /**
     * This and the other compose functions pass both strings through untouched, so all validation
     * of the manifest and request, and the shape of the reply, are decided natively.
     */
    internal fun composeRecipientLockedPaymentV1(
        manifestJson: String,
        requestJson: String,
    ): String = composeRecipientLockedPaymentV1JsonNative(manifestJson, requestJson)

    internal fun composeScheduledPaymentV1(
        manifestJson: String,
        requestJson: String,
    ): String = composeScheduledPaymentV1JsonNative(manifestJson, requestJson)

    internal fun composeAllowlistVaultV1(
        manifestJson: String,
        requestJson: String,
    ): String = composeAllowlistVaultV1JsonNative(manifestJson, requestJson)

    internal fun composeSavingsTimelockV1(
        manifestJson: String,
        requestJson: String,
    ): String = composeSavingsTimelockV1JsonNative(manifestJson, requestJson)

    internal fun composeInactivityVaultV1(
        manifestJson: String,
        requestJson: String,
    ): String = composeInactivityVaultV1JsonNative(manifestJson, requestJson)

    /**
     * The V1 variant takes a String while the V2 variant below takes raw bytes; both hand back the
     * native reply unchanged.
     */
    internal fun preflightInactivityRecoveryExportV1(exportJson: String): String =
        preflightInactivityRecoveryExportV1JsonNative(exportJson)

    internal fun preflightInactivityRecoveryExportV2(exportBytes: ByteArray): String =
        preflightInactivityRecoveryExportV2BytesNative(exportBytes)

    /**
     * Canonicalizing and preflighting backups all take raw bytes and return the native string with
     * no Kotlin-side checks.
     */
    internal fun canonicalizeProgrammableBackupV1(bundleBytes: ByteArray): String =
        canonicalizeProgrammableBackupV1BytesNative(bundleBytes)

    internal fun canonicalizeProgrammableBackupLifecycleV1(
        lifecycleBytes: ByteArray,
    ): String = canonicalizeProgrammableBackupLifecycleV1BytesNative(lifecycleBytes)

    internal fun preflightProgrammableBackupV1(bundleBytes: ByteArray): String =
        preflightProgrammableBackupV1BytesNative(bundleBytes)

    /**
     * A byte-array pass-through like the others; any verdict on the evidence is carried inside the
     * returned string.
     */
    internal fun verifyTestnet10RpcIndexerEvidenceV1(evidenceBytes: ByteArray): String =
        verifyTestnet10RpcIndexerEvidenceV1BytesNative(evidenceBytes)

    internal fun projectInactivityRecoveryBeneficiaryPolicyV1(exportBytes: ByteArray): String =
        projectInactivityRecoveryBeneficiaryPolicyV1BytesNative(exportBytes)

    internal fun projectInactivityRecoveryChainBindingRequestV1(exportBytes: ByteArray): String =
        projectInactivityRecoveryChainBindingRequestV1BytesNative(exportBytes)

    /**
     * The current time arrives as a millisecond argument, so whatever time window the native side
     * checks is measured against the value the caller passes, not against a clock read here.
     */
    internal fun authenticateInactivityRecoveryChainBindingEvidenceEnvelopeV1(
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
    ): String = authenticateInactivityRecoveryChainBindingEvidenceEnvelopeV1BytesNative(
        envelopeBytes,
        contextBytes,
        nowMillis,
    )

    /**
     * Combines the export bytes with the envelope and context used by the authentication call
     * above and takes the same caller-supplied nowMillis.
     */
    internal fun projectInactivityRecoverySubmissionCandidateV1(
        exportBytes: ByteArray,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
    ): String = projectInactivityRecoverySubmissionCandidateV1BytesNative(
        exportBytes,
        envelopeBytes,
        contextBytes,
        nowMillis,
    )

    /**
     * The passphrase travels as a ByteArray rather than a String and is handed to native code
     * without any change.
     */
    internal fun encryptInactivityRecoveryExportV2(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String = encryptInactivityRecoveryExportV2BytesNative(exportBytes, passphraseBytes)

    /**
     * Each Encrypted variant mirrors an unencrypted function above, adding the passphrase bytes as
     * the second argument.
     */
    internal fun preflightInactivityRecoveryExportEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String = preflightInactivityRecoveryExportEncryptedV1BytesNative(
        exportBytes,
        passphraseBytes,
    )

    internal fun projectInactivityRecoveryBeneficiaryPolicyEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String = projectInactivityRecoveryBeneficiaryPolicyEncryptedV1BytesNative(
        exportBytes,
        passphraseBytes,
    )

    internal fun projectInactivityRecoveryChainBindingRequestEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String = projectInactivityRecoveryChainBindingRequestEncryptedV1BytesNative(
        exportBytes,
        passphraseBytes,
    )

    /**
     * The encrypted counterpart of projectInactivityRecoverySubmissionCandidateV1, with the
     * passphrase inserted after the export bytes and before the envelope, context and time.
     */
    internal fun projectInactivityRecoverySubmissionCandidateEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
    ): String = projectInactivityRecoverySubmissionCandidateEncryptedV1BytesNative(
        exportBytes,
        passphraseBytes,
        envelopeBytes,
        contextBytes,
        nowMillis,
    )

    /**
     * Reducers take a state and an event and return the native result string; callers keep the
     * state, since nothing is stored between calls.
     */
    internal fun reduceScheduledPaymentSchedulerV1(
        stateJson: String,
        eventJson: String,
    ): String = reduceScheduledPaymentSchedulerV1JsonNative(stateJson, eventJson)

    internal fun reduceVaultLifecycleV1(
        stateJson: String,
        eventJson: String,
    ): String = reduceVaultLifecycleV1JsonNative(stateJson, eventJson)

    /**
     * State and event hashing are separate native calls that take the same strings the reducer
     * uses.
     */
    internal fun vaultLifecycleStateHashV1(stateJson: String): String =
        vaultLifecycleStateHashV1JsonNative(stateJson)

    internal fun vaultLifecycleEventHashV1(eventJson: String): String =
        vaultLifecycleEventHashV1JsonNative(eventJson)

    internal fun reduceInactivityVaultLifecycleV1(
        stateJson: String,
        eventJson: String,
    ): String = reduceInactivityVaultLifecycleV1JsonNative(stateJson, eventJson)

    internal fun inactivityVaultLifecycleStateHashV1(stateJson: String): String =
        inactivityVaultLifecycleStateHashV1JsonNative(stateJson)

    internal fun inactivityVaultLifecycleEventHashV1(eventJson: String): String =
        inactivityVaultLifecycleEventHashV1JsonNative(eventJson)

    /**
     * The network is sent as its wireName string; when omitted it defaults to Mainnet. The native
     * reply must be exactly three newline-separated lines, which are parsed below.
     */
    fun deriveWalletMaterial(
        mnemonic: String,
        network: CoreNetwork = CoreNetwork.Mainnet,
    ): NativeWalletMaterial =
        parseWalletMaterialLines(deriveWalletMaterialLinesNative(mnemonic, network.wireName))

    /**
     * Because network has a default but account, chain and index do not, a caller who skips
     * network must pass the later arguments by name.
     */
    fun deriveWalletMaterialAtPath(
        mnemonic: String,
        network: CoreNetwork = CoreNetwork.Mainnet,
        account: Int,
        chain: Int,
        index: Int,
    ): NativeWalletMaterial =
        parseWalletMaterialLines(
            deriveWalletMaterialAtPathLinesNative(
                mnemonic,
                network.wireName,
                account,
                chain,
                index,
            ),
        )

    /**
     * Splits on each '\n' without trimming, so exactly two newlines are needed: "k\np\na" gives
     * three parts, while a trailing newline would give four and make require throw
     * IllegalArgumentException.
     */
    private fun parseWalletMaterialLines(lines: String): NativeWalletMaterial {
        val parts = lines.split('\n')
        require(parts.size == 3) { "Unexpected wallet material response" }
        // The part order is fixed: private key hex first, public key hex second, address third.
        return NativeWalletMaterial(
            privateKeyHex = parts[0],
            publicKeyHex = parts[1],
            address = parts[2],
        )
    }

    /**
     * Returns whatever the native generator produces; the phrase is not checked on this side.
     */
    fun generateMnemonic(): String =
        generateMnemonicNative()

    /**
     * A null auxRandHex becomes an empty string through orEmpty, because the external function
     * takes a non-null String.
     */
    fun signRawUtf8Schnorr(
        privateKeyHex: String,
        message: String,
        auxRandHex: String? = null,
    ): String =
        signRawUtf8SchnorrNative(privateKeyHex, message, auxRandHex.orEmpty())

    /**
     * The native Boolean is returned directly, so a bad signature and a mismatched key both come
     * back as a plain result rather than as an exception raised here.
     */
    fun verifyRawUtf8Schnorr(
        publicKeyHex: String,
        message: String,
        signatureHex: String,
    ): Boolean =
        verifyRawUtf8SchnorrNative(publicKeyHex, message, signatureHex)

    /**
     * Uses the same null-to-empty mapping for auxRandHex as signRawUtf8Schnorr, but calls a
     * separate native function.
     */
    fun signKaspaPersonalMessage(
        privateKeyHex: String,
        message: String,
        auxRandHex: String? = null,
    ): String =
        signKaspaPersonalMessageNative(privateKeyHex, message, auxRandHex.orEmpty())

    fun verifyKaspaPersonalMessage(
        publicKeyHex: String,
        message: String,
        signatureHex: String,
    ): Boolean =
        verifyKaspaPersonalMessageNative(publicKeyHex, message, signatureHex)

    /**
     * The reply must hold exactly two newline-separated parts: the base64 form first and the hex
     * form second; any other count throws IllegalArgumentException.
     */
    fun encryptKasiaUtf8(
        recipientPublicKeyHex: String,
        plaintext: String,
    ): NativeKasiaEncryptedMessage {
        val parts = encryptKasiaUtf8LinesNative(recipientPublicKeyHex, plaintext).split('\n')
        require(parts.size == 2) { "Unexpected Kasia encryption response" }
        return NativeKasiaEncryptedMessage(
            encryptedBase64 = parts[0],
            encryptedHex = parts[1],
        )
    }

    /**
     * Takes only the hex form that encryptKasiaUtf8 produces as its second line, not the base64
     * form.
     */
    fun decryptKasiaUtf8Hex(
        privateKeyHex: String,
        encryptedHex: String,
    ): String =
        decryptKasiaUtf8HexNative(privateKeyHex, encryptedHex)

    /**
     * Same two-line framing as the encryption call: the first line is stored as myAlias and the
     * second as theirAlias.
     */
    fun deriveContextualAliases(
        privateKeyHex: String,
        peerAddress: String,
    ): NativeContextualAliases {
        val parts = deriveContextualAliasesLinesNative(privateKeyHex, peerAddress).split('\n')
        require(parts.size == 2) { "Unexpected contextual aliases response" }
        return NativeContextualAliases(myAlias = parts[0], theirAlias = parts[1])
    }

    /**
     * Converts an address into hex through native code; an invalid address is handled entirely on
     * the native side.
     */
    fun kaspaScriptPublicKeyHex(address: String): String =
        kaspaScriptPublicKeyHexNative(address)

    fun kaspaScriptPublicKeyHashHex(address: String): String =
        kaspaScriptPublicKeyHashHexNative(address)

    /**
     * Hashes the UTF-8 string with BLAKE2b-256 in native code and returns hex.
     */
    fun blake2b256Utf8Hex(value: String): String =
        blake2b256Utf8HexNative(value)

    /**
     * Builds only the payload hex; signing it into a transaction is left to
     * signContextualPayloadTransaction or signRecipientPayloadTransaction.
     */
    fun buildContextualMessagePayloadHex(
        recipientPublicKeyHex: String,
        alias: String,
        plaintext: String,
    ): String =
        buildContextualMessagePayloadHexNative(recipientPublicKeyHex, alias, plaintext)

    /**
     * The fee policy is split into its two Long fields, and the UTXOs are flattened by
     * kaspaUtxosToLines. The reply goes through the shared 7-or-8-line parser.
     */
    fun buildSignedContextualMessageTransaction(
        privateKeyHex: String,
        senderAddress: String,
        recipientPublicKeyHex: String,
        alias: String,
        plaintext: String,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
        auxRandHex: String? = null,
    ): NativeSignedContextualMessageTransaction =
        parseSignedContextualTransactionLines(
            buildSignedContextualMessageTransactionLinesNative(
                privateKeyHex = privateKeyHex,
                senderAddress = senderAddress,
                recipientPublicKeyHex = recipientPublicKeyHex,
                alias = alias,
                plaintext = plaintext,
                utxosLines = kaspaUtxosToLines(utxos),
                feeMultiplier = feeMultiplier,
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
                auxRandHex = auxRandHex.orEmpty(),
            ),
        )

    /**
     * changeOutputCount is widened from Int to Long for the native call and defaults to 2. No
     * range check is applied on this side.
     */
    fun signContextualPayloadTransaction(
        privateKeyHex: String,
        senderAddress: String,
        payloadHex: String,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        changeOutputCount: Int = 2,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
        auxRandHex: String? = null,
    ): NativeSignedContextualMessageTransaction =
        parseSignedContextualTransactionLines(
            signContextualPayloadTransactionLinesNative(
                privateKeyHex = privateKeyHex,
                senderAddress = senderAddress,
                payloadHex = payloadHex,
                utxosLines = kaspaUtxosToLines(utxos),
                feeMultiplier = feeMultiplier,
                desiredChangeOutputCount = changeOutputCount.toLong(),
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
                auxRandHex = auxRandHex.orEmpty(),
            ),
        )

    /**
     * Unlike the payload-only signer, this adds a recipient output whose amount must fit a signed
     * Long.
     */
    fun signRecipientPayloadTransaction(
        privateKeyHex: String,
        senderAddress: String,
        recipientAddress: String,
        recipientAmountSompi: ULong,
        payloadHex: String,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        changeOutputCount: Int = 2,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
        auxRandHex: String? = null,
    ): NativeSignedContextualMessageTransaction {
        // The range 1..Long.MAX_VALUE rejects zero and makes the later toLong() exact. For
        // example, 2^63 sompi would turn negative if narrowed, so require throws first.
        require(recipientAmountSompi in 1uL..Long.MAX_VALUE.toULong()) {
            "Recipient amount is outside the supported range."
        }
        return parseSignedContextualTransactionLines(
            signRecipientPayloadTransactionLinesNative(
                privateKeyHex = privateKeyHex,
                senderAddress = senderAddress,
                recipientAddress = recipientAddress,
                recipientAmountSompi = recipientAmountSompi.toLong(),
                payloadHex = payloadHex,
                utxosLines = kaspaUtxosToLines(utxos),
                feeMultiplier = feeMultiplier,
                desiredChangeOutputCount = changeOutputCount.toLong(),
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
                auxRandHex = auxRandHex.orEmpty(),
            ),
        )
    }

    /**
     * Planning needs neither a private key nor auxRandHex, so it can be run before signing. The
     * reply is checked by parseExactRecipientPayloadSweepPlanLines.
     */
    fun planExactRecipientPayloadSweep(
        senderAddress: String,
        recipientAddress: String,
        payloadHex: String,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
    ): NativeExactRecipientPayloadSweepPlan =
        parseExactRecipientPayloadSweepPlanLines(
            planExactRecipientPayloadSweepLinesNative(
                senderAddress = senderAddress,
                recipientAddress = recipientAddress,
                payloadHex = payloadHex,
                utxosLines = kaspaUtxosToLines(utxos),
                feeMultiplier = feeMultiplier,
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
            ),
        )

    /**
     * The caller passes the recipient amount it expects, usually taken from a plan returned by
     * planExactRecipientPayloadSweep, and native code receives it alongside the same UTXOs and fee
     * inputs.
     */
    fun signExactRecipientPayloadSweep(
        privateKeyHex: String,
        senderAddress: String,
        recipientAddress: String,
        expectedRecipientAmountSompi: ULong,
        payloadHex: String,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
        auxRandHex: String? = null,
    ): NativeSignedContextualMessageTransaction {
        // The same 1..Long.MAX_VALUE bound as other recipient amounts, so the narrowing to Long
        // below cannot change the value.
        require(expectedRecipientAmountSompi in 1uL..Long.MAX_VALUE.toULong()) {
            "Exact sweep recipient amount is outside the supported range."
        }
        return parseSignedContextualTransactionLines(
            signExactRecipientPayloadSweepLinesNative(
                privateKeyHex = privateKeyHex,
                senderAddress = senderAddress,
                recipientAddress = recipientAddress,
                expectedRecipientAmountSompi = expectedRecipientAmountSompi.toLong(),
                payloadHex = payloadHex,
                utxosLines = kaspaUtxosToLines(utxos),
                feeMultiplier = feeMultiplier,
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
                auxRandHex = auxRandHex.orEmpty(),
            ),
        )
    }

    /**
     * Returns an unsigned transaction with no private key involved; the amounts and planned fee
     * come from the caller instead of being computed here.
     */
    fun buildUnsignedPrivatePaymentTransaction(
        recipientAddress: String,
        changeAddress: String?,
        recipientAmountSompi: ULong,
        changeAmountSompi: ULong,
        plannedFeeSompi: ULong,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
    ): NativeUnsignedPrivatePaymentTransaction {
        // Recipient amount and fee must each be at least 1 and at most Long.MAX_VALUE.
        require(recipientAmountSompi in 1uL..Long.MAX_VALUE.toULong() &&
            plannedFeeSompi in 1uL..Long.MAX_VALUE.toULong()
        ) { "Private payment amount or fee is outside the supported range." }
        // Change only has an upper bound, so zero change passes this check.
        require(changeAmountSompi <= Long.MAX_VALUE.toULong()) {
            "Private payment change is outside the supported range."
        }
        return parseUnsignedPrivatePaymentLines(
            buildUnsignedPrivatePaymentTransactionLinesNative(
                recipientAddress = recipientAddress,
                changeAddress = changeAddress.orEmpty(),
                recipientAmountSompi = recipientAmountSompi.toLong(),
                changeAmountSompi = changeAmountSompi.toLong(),
                plannedFeeSompi = plannedFeeSompi.toLong(),
                utxosLines = kaspaUtxosToLines(utxos),
                feeMultiplier = feeMultiplier,
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
            ),
        )
    }

    /**
     * Builds and signs the commit step of a commit/reveal pair and also returns the context that
     * buildKnsRevealTransaction needs afterwards.
     */
    fun buildKnsDomainCommitTransaction(
        privateKeyHex: String,
        senderAddress: String,
        payloadJsonHex: String,
        commitAmountSompi: ULong,
        revealAmountSompi: ULong,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
        auxRandHex: String? = null,
    ): NativeKnsCommitTransaction {
        // The commit amount must be positive, while the reveal amount below only needs to fit in a
        // Long, so zero is accepted for the reveal.
        require(commitAmountSompi in 1uL..Long.MAX_VALUE.toULong()) {
            "KNS commit amount is outside the supported range."
        }
        require(revealAmountSompi <= Long.MAX_VALUE.toULong()) {
            "KNS reveal amount is outside the supported range."
        }
        // The native reply is split into lines at once, because it carries two records one after
        // the other.
        val lines = buildKnsDomainCommitTransactionLinesNative(
            privateKeyHex = privateKeyHex,
            senderAddress = senderAddress,
            payloadJsonHex = payloadJsonHex,
            commitAmountSompi = commitAmountSompi.toLong(),
            revealAmountSompi = revealAmountSompi.toLong(),
            utxosLines = kaspaUtxosToLines(utxos),
            feeMultiplier = feeMultiplier,
            minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
            feeByteFactor = feePolicy.byteFactorLong,
            auxRandHex = auxRandHex.orEmpty(),
        ).split('\n')
        // Exactly 14 lines are needed: 8 for the signed transaction, transaction id included, and
        // 6 for the commit context.
        require(lines.size == 14) { "Unexpected KNS commit transaction response" }
        return NativeKnsCommitTransaction(
            signed = parseSignedContextualTransactionLines(
                lines.take(8).joinToString("\n"),
            ),
            context = NativeKnsCommitContext(
                lines[8],
                lines[9],
                lines[10],
                lines[11].toULong(),
                lines[12].toULong(),
                lines[13].toUInt(),
            ),
        )
    }

    /**
     * Spends the commit output described by context; commitTxId is a separate argument, so the
     * caller has to supply the id of the broadcast commit transaction.
     */
    fun buildKnsRevealTransaction(
        privateKeyHex: String,
        walletAddress: String,
        commitTxId: String,
        context: NativeKnsCommitContext,
        revealTargetAddress: String,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
        auxRandHex: String? = null,
    ): NativeSignedContextualMessageTransaction {
        // The context is a parameter, so its amounts are checked again here before narrowing,
        // whatever code built it.
        require(context.commitAmountSompi in 1uL..Long.MAX_VALUE.toULong()) {
            "KNS commit amount is outside the supported range."
        }
        require(context.revealAmountSompi <= Long.MAX_VALUE.toULong()) {
            "KNS reveal amount is outside the supported range."
        }
        // Every field of the context is passed on one by one. Amounts are narrowed to Long after
        // the checks above, and the output index is widened to Long.
        return parseSignedContextualTransactionLines(
            buildKnsRevealTransactionLinesNative(
                privateKeyHex = privateKeyHex,
                walletAddress = walletAddress,
                commitTxId = commitTxId,
                redeemScriptHex = context.redeemScriptHex,
                commitScriptPublicKeyHex = context.commitScriptPublicKeyHex,
                commitAmountSompi = context.commitAmountSompi.toLong(),
                revealAmountSompi = context.revealAmountSompi.toLong(),
                commitOutputIndex = context.commitOutputIndex.toLong(),
                revealTargetAddress = revealTargetAddress,
                feeMultiplier = feeMultiplier,
                minStandardFeeSompiPerUnit = feePolicy.minStandardFeeSompiPerUnitLong,
                feeByteFactor = feePolicy.byteFactorLong,
                auxRandHex = auxRandHex.orEmpty(),
            ),
        )
    }

    private fun parseSignedContextualTransactionLines(value: String): NativeSignedContextualMessageTransaction {
        val lines = value.split('\n')
        // Any count other than 7 or 8 throws, and the message includes the count. For example, a
        // reply ending in a stray newline after the id line would split into 9 parts and fail.
        require(lines.size == 7 || lines.size == 8) {
            "Unexpected signed contextual transaction response (${lines.size} lines)"
        }
        return NativeSignedContextualMessageTransaction(
            transactionHex = lines[0],
            payloadHex = lines[1],
            totalInputSompi = lines[2].toULong(),
            outputAmountSompi = lines[3].toULong(),
            feeSompi = lines[4].toULong(),
            allowOrphan = lines[5].toBooleanStrict(),
            transactionModelJson = lines[6],
            transactionIdHex = lines.getOrNull(7)?.trim()?.lowercase()?.takeIf { candidate ->
                candidate.length == 64 && candidate.all { it in '0'..'9' || it in 'a'..'f' }
            },
        )
    }

    /**
     * Unlike the signed parser, this reply needs exactly four lines: total input, fee, recipient
     * amount and the allowOrphan flag.
     */
    private fun parseExactRecipientPayloadSweepPlanLines(
        value: String,
    ): NativeExactRecipientPayloadSweepPlan {
        val lines = value.split('\n')
        require(lines.size == 4) {
            "Unexpected exact recipient payload sweep plan response (${lines.size} lines)"
        }
        val totalInput = lines[0].toULong()
        val expectedFee = lines[1].toULong()
        val recipientAmount = lines[2].toULong()
        // All three amounts must be strictly positive; a zero fee or a zero recipient amount
        // throws.
        require(totalInput > 0uL && expectedFee > 0uL && recipientAmount > 0uL) {
            "Invalid exact recipient payload sweep plan"
        }
        // fee < total is evaluated first, so the ULong subtraction cannot wrap. For example, total
        // 100000 with fee 2000 needs recipient 98000 to pass, and 97999 throws.
        require(expectedFee < totalInput && totalInput - expectedFee == recipientAmount) {
            "Invalid exact recipient payload sweep plan"
        }
        return NativeExactRecipientPayloadSweepPlan(
            totalInputSompi = totalInput,
            feeSompi = expectedFee,
            recipientAmountSompi = recipientAmount,
            allowOrphan = lines[3].toBooleanStrict(),
        )
    }

    /**
     * Stricter than the signed parser: all 7 lines are required and the transaction id is
     * mandatory.
     */
    private fun parseUnsignedPrivatePaymentLines(value: String): NativeUnsignedPrivatePaymentTransaction {
        val lines = value.split('\n')
        require(
            lines.size == 7 &&
                lines[0].isNotEmpty() &&
                lines[4] == "false" &&
                lines[5].isNotEmpty(),
        ) {
            "Unexpected unsigned private payment response (${lines.size} lines)"
        }
        // A missing or malformed id throws here, while the signed parser turns it into null;
        // uppercase input is accepted after lowercasing.
        val transactionId = lines[6].trim().lowercase()
        require(
            transactionId.length == 64 &&
                transactionId.all { it in '0'..'9' || it in 'a'..'f' },
        ) { "Invalid unsigned private payment transaction id" }
        return NativeUnsignedPrivatePaymentTransaction(
            lines[0],
            lines[5],
            transactionId,
            lines[1].toULong(),
            lines[2].toULong(),
            lines[3].toULong(),
        )
    }

    /**
     * Each UTXO becomes one line of six tab-separated fields, and entries are joined with '\n'. An
     * empty list gives an empty string. The field order must match what the native side reads, and
     * no field may contain a tab or newline, because that would shift the framing.
     */
    private fun kaspaUtxosToLines(utxos: List<NativeKaspaUtxo>): String =
        utxos.joinToString("\n") { utxo ->
            listOf(
                utxo.transactionIdHex,
                utxo.index.toString(),
                utxo.amountSompi.toString(),
                utxo.blockDaaScore.toString(),
                utxo.isCoinbase.toString(),
                utxo.scriptPublicKeyHex,
            ).joinToString("\t")
        }

    @JvmStatic
    private external fun inspectToccataTransactionV1JsonNative(transactionModelJson: String): String

    @JvmStatic
    private external fun composeRecipientLockedPaymentV1JsonNative(
        manifestJson: String,
        requestJson: String,
    ): String

    @JvmStatic
    private external fun composeScheduledPaymentV1JsonNative(
        manifestJson: String,
        requestJson: String,
    ): String

    @JvmStatic
    private external fun composeAllowlistVaultV1JsonNative(
        manifestJson: String,
        requestJson: String,
    ): String

    @JvmStatic
    private external fun composeSavingsTimelockV1JsonNative(
        manifestJson: String,
        requestJson: String,
    ): String

    @JvmStatic
    private external fun composeInactivityVaultV1JsonNative(
        manifestJson: String,
        requestJson: String,
    ): String

    @JvmStatic
    private external fun preflightInactivityRecoveryExportV1JsonNative(exportJson: String): String

    /**
     * The V2 export preflight takes raw bytes and returns a String, like the other Bytes
     * externals.
     */
    @JvmStatic
    private external fun preflightInactivityRecoveryExportV2BytesNative(exportBytes: ByteArray): String

    @JvmStatic
    private external fun canonicalizeProgrammableBackupV1BytesNative(
        bundleBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun canonicalizeProgrammableBackupLifecycleV1BytesNative(
        lifecycleBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun preflightProgrammableBackupV1BytesNative(
        bundleBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun verifyTestnet10RpcIndexerEvidenceV1BytesNative(
        evidenceBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun projectInactivityRecoveryBeneficiaryPolicyV1BytesNative(
        exportBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun projectInactivityRecoveryChainBindingRequestV1BytesNative(
        exportBytes: ByteArray,
    ): String

    /**
     * nowMillis is a JVM long here, the same value the wrapper received.
     */
    @JvmStatic
    private external fun authenticateInactivityRecoveryChainBindingEvidenceEnvelopeV1BytesNative(
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
    ): String

    @JvmStatic
    private external fun projectInactivityRecoverySubmissionCandidateV1BytesNative(
        exportBytes: ByteArray,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
    ): String

    @JvmStatic
    private external fun encryptInactivityRecoveryExportV2BytesNative(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun preflightInactivityRecoveryExportEncryptedV1BytesNative(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun projectInactivityRecoveryBeneficiaryPolicyEncryptedV1BytesNative(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun projectInactivityRecoveryChainBindingRequestEncryptedV1BytesNative(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
    ): String

    @JvmStatic
    private external fun projectInactivityRecoverySubmissionCandidateEncryptedV1BytesNative(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
    ): String

    @JvmStatic
    private external fun reduceScheduledPaymentSchedulerV1JsonNative(
        stateJson: String,
        eventJson: String,
    ): String

    @JvmStatic
    private external fun reduceVaultLifecycleV1JsonNative(
        stateJson: String,
        eventJson: String,
    ): String

    @JvmStatic
    private external fun vaultLifecycleStateHashV1JsonNative(stateJson: String): String

    @JvmStatic
    private external fun vaultLifecycleEventHashV1JsonNative(eventJson: String): String

    @JvmStatic
    private external fun reduceInactivityVaultLifecycleV1JsonNative(
        stateJson: String,
        eventJson: String,
    ): String

    @JvmStatic
    private external fun inactivityVaultLifecycleStateHashV1JsonNative(
        stateJson: String,
    ): String

    @JvmStatic
    private external fun inactivityVaultLifecycleEventHashV1JsonNative(
        eventJson: String,
    ): String

    /**
     * The network parameter is the wireName string, not the enum.
     */
    @JvmStatic
    private external fun deriveWalletMaterialLinesNative(
        mnemonic: String,
        network: String,
    ): String

    /**
     * account, chain and index cross as JVM ints, with no range checks on the Kotlin side.
     */
    @JvmStatic
    private external fun deriveWalletMaterialAtPathLinesNative(
        mnemonic: String,
        network: String,
        account: Int,
        chain: Int,
        index: Int,
    ): String

    @JvmStatic
    private external fun generateMnemonicNative(): String

    /**
     * auxRandHex is never null at this point; the wrappers have already turned null into an empty
     * string.
     */
    @JvmStatic
    private external fun signRawUtf8SchnorrNative(
        privateKeyHex: String,
        message: String,
        auxRandHex: String,
    ): String

    /**
     * Returns a JVM boolean, which the wrapper passes straight back.
     */
    @JvmStatic
    private external fun verifyRawUtf8SchnorrNative(
        publicKeyHex: String,
        message: String,
        signatureHex: String,
    ): Boolean

    @JvmStatic
    private external fun signKaspaPersonalMessageNative(
        privateKeyHex: String,
        message: String,
        auxRandHex: String,
    ): String

    @JvmStatic
    private external fun verifyKaspaPersonalMessageNative(
        publicKeyHex: String,
        message: String,
        signatureHex: String,
    ): Boolean

    /**
     * The reply is two newline-separated lines, split by encryptKasiaUtf8.
     */
    @JvmStatic
    private external fun encryptKasiaUtf8LinesNative(
        recipientPublicKeyHex: String,
        plaintext: String,
    ): String

    @JvmStatic
    private external fun decryptKasiaUtf8HexNative(
        privateKeyHex: String,
        encryptedHex: String,
    ): String

    /**
     * The reply is two newline-separated lines, split by deriveContextualAliases.
     */
    @JvmStatic
    private external fun deriveContextualAliasesLinesNative(
        privateKeyHex: String,
        peerAddress: String,
    ): String

    @JvmStatic
    private external fun kaspaScriptPublicKeyHexNative(address: String): String

    @JvmStatic
    private external fun kaspaScriptPublicKeyHashHexNative(address: String): String

    @JvmStatic
    private external fun blake2b256Utf8HexNative(value: String): String

    @JvmStatic
    private external fun buildContextualMessagePayloadHexNative(
        recipientPublicKeyHex: String,
        alias: String,
        plaintext: String,
    ): String

    /**
     * Both fee-policy values cross as Long, and the UTXO list crosses as the tab-and-newline text
     * from kaspaUtxosToLines.
     */
    @JvmStatic
    private external fun buildSignedContextualMessageTransactionLinesNative(
        privateKeyHex: String,
        senderAddress: String,
        recipientPublicKeyHex: String,
        alias: String,
        plaintext: String,
        utxosLines: String,
        feeMultiplier: Double,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
        auxRandHex: String,
    ): String

    @JvmStatic
    private external fun signContextualPayloadTransactionLinesNative(
        privateKeyHex: String,
        senderAddress: String,
        payloadHex: String,
        utxosLines: String,
        feeMultiplier: Double,
        desiredChangeOutputCount: Long,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
        auxRandHex: String,
    ): String

    /**
     * The amount is a signed Long at this boundary; the wrapper's range check keeps it between 1
     * and Long.MAX_VALUE.
     */
    @JvmStatic
    private external fun signRecipientPayloadTransactionLinesNative(
        privateKeyHex: String,
        senderAddress: String,
        recipientAddress: String,
        recipientAmountSompi: Long,
        payloadHex: String,
        utxosLines: String,
        feeMultiplier: Double,
        desiredChangeOutputCount: Long,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
        auxRandHex: String,
    ): String

    /**
     * Takes no key and no auxiliary randomness; the four-line reply is checked by
     * parseExactRecipientPayloadSweepPlanLines.
     */
    @JvmStatic
    private external fun planExactRecipientPayloadSweepLinesNative(
        senderAddress: String,
        recipientAddress: String,
        payloadHex: String,
        utxosLines: String,
        feeMultiplier: Double,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
    ): String

    @JvmStatic
    private external fun signExactRecipientPayloadSweepLinesNative(
        privateKeyHex: String,
        senderAddress: String,
        recipientAddress: String,
        expectedRecipientAmountSompi: Long,
        payloadHex: String,
        utxosLines: String,
        feeMultiplier: Double,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
        auxRandHex: String,
    ): String

    /**
     * changeAddress is non-null here; a null change address has already become an empty string.
     * changeAmountSompi may be zero, while the other two amounts are at least 1.
     */
    @JvmStatic
    private external fun buildUnsignedPrivatePaymentTransactionLinesNative(
        recipientAddress: String,
        changeAddress: String,
        recipientAmountSompi: Long,
        changeAmountSompi: Long,
        plannedFeeSompi: Long,
        utxosLines: String,
        feeMultiplier: Double,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
    ): String

    /**
     * The reply must split into the 14 lines that buildKnsDomainCommitTransaction expects.
     */
    @JvmStatic
    private external fun buildKnsDomainCommitTransactionLinesNative(
        privateKeyHex: String,
        senderAddress: String,
        payloadJsonHex: String,
        commitAmountSompi: Long,
        revealAmountSompi: Long,
        utxosLines: String,
        feeMultiplier: Double,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
        auxRandHex: String,
    ): String

    /**
     * Takes the commit context as separate fields, and commitOutputIndex arrives as a Long widened
     * from the context.
     */
    @JvmStatic
    private external fun buildKnsRevealTransactionLinesNative(
        privateKeyHex: String,
        walletAddress: String,
        commitTxId: String,
        redeemScriptHex: String,
        commitScriptPublicKeyHex: String,
        commitAmountSompi: Long,
        revealAmountSompi: Long,
        commitOutputIndex: Long,
        revealTargetAddress: String,
        feeMultiplier: Double,
        minStandardFeeSompiPerUnit: Long,
        feeByteFactor: Long,
        auxRandHex: String,
    ): String
}
