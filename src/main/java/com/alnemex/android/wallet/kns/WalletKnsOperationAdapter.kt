/*
 * Turns KNS requests into validated, signed operations for a wallet owner route. createDraft and
 * createVerifiedMediaProfileFieldDraft resolve the owner from the repository, check its route,
 * build a canonical JSON payload with knsObject and wrap it in an intent that hashes that payload
 * and expires 120 seconds after creation. authorize re-checks the draft and consent, then records
 * the authorization in the ledger. prepare re-checks the draft and confirms the owner is unchanged
 * both before and after signing, and validatePrepared checks the signer's output against the
 * draft. The top-level helpers compute the media reservation fingerprint and do the strict format
 * checks on UUIDs, URLs, addresses and Unicode that these steps rely on.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaRestClient
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.identity.WalletIdentityRotationCodec
import java.net.URI
import java.util.Locale
import java.util.UUID

// Hashes the newline-joined reservation fields; every field must be free of line breaks.
fun mediaChainReservationFingerprint(
    uploadJournalHandle: String,
    mediaReferenceSha256: String,
    descriptorSha256: String,
    providerProofSha256: String,
    ownerRoute: WalletAddressRoute,
    identitySequence: Long,
    assetId: String,
    profileFieldKey: KnsProfileFieldKey,
    immutableMediaUrl: String,
    chainIntentSha256: String,
    expectedCommitTransactionId: String,
    expectedRevealTransactionId: String,
): String {
    // The handle must already be in the exact form UUID.toString produces, so an uppercase UUID is
    // rejected, and every failed require throws IllegalArgumentException.
    require(isCanonicalMediaChainUuid(uploadJournalHandle))
    // Each of these six digest and transaction-id fields must pass isLowerMediaHex with length 64.
    listOf(
        mediaReferenceSha256,
        descriptorSha256,
        providerProofSha256,
        chainIntentSha256,
        expectedCommitTransactionId,
        expectedRevealTransactionId,
    ).forEach { require(isLowerMediaHex(it, 64)) }
    // The owner must be a communication identity route (account 2, chain 0), not the legacy route.
    require(ownerRoute.isStrictCommunicationKnsRoute())
    require(identitySequence >= 0L)
    // The assetId rules are no surrounding whitespace, at most 256 UTF-8 bytes, no ISO control
    // characters and no unpaired surrogates; the control-character rule already keeps line breaks
    // out of it.
    require(assetId.isNotEmpty() && assetId == assetId.trim())
    require(assetId.toByteArray(Charsets.UTF_8).size <= 256)
    require(assetId.none { character -> character.isISOControl() })
    require(isWellFormedUnicode(assetId))
    // Only avatar and banner fields can carry a media reservation.
    require(profileFieldKey == KnsProfileFieldKey.AvatarUrl || profileFieldKey == KnsProfileFieldKey.BannerUrl)
    require(isCanonicalMediaChainUrl(immutableMediaUrl, profileFieldKey))
    // The version tag comes first and the order is fixed, so reordering, renaming the tag or
    // adding a field changes every fingerprint; the route is written out field by field rather
    // than as one object.
    val components = listOf(
        "ALNEMEX_KNS_MEDIA_CHAIN_RESERVATION_V1",
        uploadJournalHandle,
        mediaReferenceSha256,
        descriptorSha256,
        providerProofSha256,
        ownerRoute.network.wireName,
        ownerRoute.surface.wireValue,
        ownerRoute.requestedContext.wireValue,
        ownerRoute.effectiveContext.wireValue,
        ownerRoute.source.wireValue,
        ownerRoute.address,
        ownerRoute.publicKeyHex,
        ownerRoute.account.toString(),
        ownerRoute.chain.toString(),
        ownerRoute.index.toString(),
        identitySequence.toString(),
        assetId,
        profileFieldKey.rawName,
        immutableMediaUrl,
        chainIntentSha256,
        expectedCommitTransactionId,
        expectedRevealTransactionId,
    )
    // Without this rule the newline join would be ambiguous: the fields "a\nb","c" and "a","b\nc"
    // would both join to "a\nb\nc" and hash the same.
    require(components.none { it.contains('\n') || it.contains('\r') })
    return Hashing.sha256Hex(components.joinToString("\n"))
}

/**
 * Parses the value and requires that it round-trips unchanged. "1-2-3-4-5" parses but prints as
 * "00000001-0002-0003-0004-000000000005", so it is rejected, and so is any uppercase UUID.
 */
fun isCanonicalMediaChainUuid(value: String): Boolean = try {
    UUID.fromString(value).toString() == value
} catch (_: IllegalArgumentException) {
    false
}

private fun isCanonicalMediaChainUrl(value: String, fieldKey: KnsProfileFieldKey): Boolean {
    val uri = runCatching { URI(value) }.getOrElse { return false }
    return value.isNotEmpty() &&
        value == value.trim() &&
        value.toByteArray(Charsets.UTF_8).size <= 2048 &&
        value.codePointCount(0, value.length) <= fieldKey.maxLength &&
        value.none { character -> character.isISOControl() } &&
        uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.fragment == null &&
        uri.rawQuery == null &&
        (uri.port == -1 || uri.port == 443) &&
        !uri.rawPath.isNullOrEmpty() &&
        uri.rawPath != "/"
}

/**
 * Writes fields in argument order with no whitespace, sorting or duplicate check, so the same
 * fields passed in the same order always give the same string. Every call in this file lists keys
 * alphabetically. For example, ("a" to Text("x"), "n" to Integer(5)) gives {"a":"x","n":5}.
 */
internal fun knsObject(vararg fields: Pair<String, JsonValue>): String =
    fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (name, value) ->
        val rendered = when (value) {
            is JsonValue.Text -> knsStringLiteral(value.value)
            is JsonValue.Integer -> value.value.toString()
        }
        "${knsStringLiteral(name)}:$rendered"
    }

// JSON string literal with control characters escaped.
private fun knsStringLiteral(value: String): String {
    // The initial capacity allows for the two enclosing quotes.
    val builder = StringBuilder(value.length + 2).append('"')
    var index = 0
    while (index < value.length) {
        // Walks the string by code point, so a surrogate pair is copied whole with
        // appendCodePoint; a lone surrogate comes back as itself and is copied unchanged.
        val codePoint = Character.codePointAt(value, index)
        when (codePoint) {
            '"'.code -> builder.append("\\\"")
            '\\'.code -> builder.append("\\\\")
            '\b'.code -> builder.append("\\b")
            '\u000C'.code -> builder.append("\\f")
            '\n'.code -> builder.append("\\n")
            '\r'.code -> builder.append("\\r")
            '\t'.code -> builder.append("\\t")
            else -> if (codePoint in 0..0x1F) {
                builder.append("\\u").append(codePoint.toString(16).padStart(4, '0'))
            } else {
                builder.appendCodePoint(codePoint)
            }
        }
        index += Character.charCount(codePoint)
    }
    return builder.append('"').toString()
}

/**
 * The legacy KNS route asks for the Identity context but is served as Legacy from the
 * CompatibilityLegacy source, is pinned to account 0, chain 0, index 0, and must also pass
 * WalletIdentityRotationCodec.validIdentity for its address, key and network.
 */
internal fun WalletAddressRoute.isStrictLegacyKnsRoute(): Boolean =
    surface == WalletAddressSurface.Kns &&
        requestedContext == WalletAddressContext.Identity &&
        effectiveContext == WalletAddressContext.Legacy &&
        source == WalletAddressRouteSource.CompatibilityLegacy &&
        account == 0 &&
        chain == 0 &&
        index == 0 &&
        WalletIdentityRotationCodec.validIdentity(address, publicKeyHex, network)

/**
 * Unlike the legacy route, the communication route keeps Identity as its effective context, uses
 * account 2 and allows any non-negative index, which lets the identity rotate.
 */
internal fun WalletAddressRoute.isStrictCommunicationKnsRoute(): Boolean =
    surface == WalletAddressSurface.Kns &&
        requestedContext == WalletAddressContext.Identity &&
        effectiveContext == WalletAddressContext.Identity &&
        source == WalletAddressRouteSource.CommunicationIdentity &&
        account == 2 &&
        chain == 0 &&
        index >= 0 &&
        WalletIdentityRotationCodec.validIdentity(address, publicKeyHex, network)

/**
 * Does not normalize the address, so the caller must trim and lowercase it first. The address must
 * decode, its hrp must be "kaspa" on Mainnet and "kaspatest" on any other network, and it must be
 * a PubKey address with a 32-byte payload.
 */
internal fun isCanonicalAddress(value: String, network: CoreNetwork): Boolean {
    val decoded = KaspaAddress.decode(value) ?: return false
    val expected = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
    return value == value.trim().lowercase(Locale.US) &&
        value.toByteArray(Charsets.UTF_8).size <= 256 &&
        value.none { it.isISOControl() } &&
        decoded.hrp == expected &&
        decoded.type == KaspaAddressType.PubKey &&
        decoded.payload.size == 32
}

private fun isWellFormedUnicode(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val current = value[index]
        if (Character.isHighSurrogate(current)) {
            if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) return false
            index += 2
            continue
        }
        if (Character.isLowSurrogate(current)) return false
        index += 1
    }
    return true
}

/**
 * Because it returns Nothing, fail can stand on the right of an elvis, as in makeDraft and
 * expectedPayload.
 */
internal fun fail(failure: WalletKnsOperationFailure): Nothing = throw WalletKnsOperationException(failure)

/**
 * By default the adapter uses the system clock, random UUIDs, a KaspaRestClient and the legacy fee
 * policy. The ledger that records receipts in authorize is the same object handed to each signer
 * in prepare, so a draft must be authorized and prepared through the same adapter instance.
 */
class WalletKnsOperationAdapter(
    private val repository: WalletKnsOperationRepository,
    private val utxoSource: KaspaUtxoSource = KaspaRestClient(),
    private val authorizationLedger: WalletKnsAuthorizationLedger = WalletKnsAuthorizationLedger(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val uuidGenerator: () -> UUID = { UUID.randomUUID() },
    private val feePolicyProvider: suspend () -> NativeKaspaFeePolicy = { NativeKaspaFeePolicy.legacy }
) {
    // The chain limit of 520 bytes applies to commit/reveal payloads, and the raw limit of 4096
    // bytes applies only to the SetPrimaryDomain payload, which is signed directly.
    private companion object {
        const val MaximumDomainLabelBytes: Int = 252
        const val MaximumAssetIdBytes: Int = 256
        const val MaximumRawPayloadBytes: Int = 4_096
        const val MaximumChainPayloadBytes: Int = 520
        /**
         * These are fixed commit and reveal amounts in sompi for profile updates and transfers; an
         * inscription takes its amounts from the request instead, and a transfer's reveal amount
         * is 0.
         */
        const val ProfileCommitSompi: Long = 200_000_000L
        const val ProfileRevealSompi: Long = 100_000_000L
        const val TransferCommitSompi: Long = 200_000_000L
        const val TransferRevealSompi: Long = 0L
    }

    suspend fun createDraft(
        request: WalletKnsOperationRequest,
        ownerSelection: WalletKnsOwnerSelection
    ): WalletKnsOperationDraft {
        // The draft takes one clock read and uses it for both the creation time and the payload
        // timestamp.
        val createdAtMillis = nowMillis()
        // Leaves room for the two-minute expiry without overflowing.
        if (createdAtMillis <= 0L || createdAtMillis > Long.MAX_VALUE - 120_000L) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        // The owner comes from the repository and is checked against the selection (InvalidRoute
        // on mismatch) before any payload is built.
        val owner = repository.walletV2KnsResolvedOwner(ownerSelection)
        validateOwner(owner, ownerSelection)
        // Expiry is 120_000 ms after creation: a draft created at 1_000 expires at 121_000.
        return makeDraft(
            operation = operationContract(request, owner, createdAtMillis),
            ownerSelection = ownerSelection,
            owner = owner,
            createdAtMillis = createdAtMillis,
            expiresAtMillis = createdAtMillis + 120_000L,
            verifiedMediaReference = null
        )
    }

    // The owner is always the communication identity, the commit and reveal amounts are fixed, and
    // only the maximum fee comes from the caller.
    suspend fun createVerifiedMediaProfileFieldDraft(
        reference: WalletKnsVerifiedMediaReference,
        maxFeeSompi: Long
    ): WalletKnsOperationDraft {
        val ownerSelection = WalletKnsOwnerSelection.CommunicationIdentity
        val createdAtMillis = nowMillis()
        if (
            createdAtMillis <= 0L ||
            createdAtMillis > Long.MAX_VALUE - 120_000L ||
            maxFeeSompi <= 0L
        ) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        val owner = repository.walletV2KnsResolvedOwner(ownerSelection)
        validateOwner(owner, ownerSelection)
        // canonicalAssetId trims its input, so requiring equality makes a reference whose assetId
        // has surrounding whitespace fail here instead of being trimmed.
        val domainOrAsset = canonicalAssetId(reference.assetId)
        // Unlike a plain profile update, the image URL is used untrimmed as the public value.
        val publicValue = reference.imageUrl
        // Through matchesProfileFieldUpdate, the reference must agree with the owner route and
        // identity sequence resolved just now, and with the asset, field key and URL going into
        // the payload.
        if (
            domainOrAsset != reference.assetId ||
            '\u0000' in publicValue ||
            !isWellFormedUnicode(publicValue) ||
            !reference.matchesProfileFieldUpdate(
                owner.binding.route,
                owner.identitySequence,
                domainOrAsset,
                reference.fieldKey,
                publicValue
            )
        ) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        // The keys are the same, in the same order, as for ProfileFieldUpdate in
        // operationContract, so expectedPayload later rebuilds a byte-identical string.
        val payloadJson = knsObject(
            "id" to JsonValue.Text(domainOrAsset),
            "key" to JsonValue.Text(reference.fieldKey.rawName),
            "op" to JsonValue.Text("addProfile"),
            "value" to JsonValue.Text(publicValue)
        )
        if (payloadJson.toByteArray(Charsets.UTF_8).size > MaximumChainPayloadBytes) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
        return makeDraft(
            operation = OperationContract(
                operation = WalletKnsOperation.ProfileFieldUpdate,
                domainOrAsset = domainOrAsset,
                payloadJson = payloadJson,
                targetAddress = null,
                commitSompi = ProfileCommitSompi,
                revealSompi = ProfileRevealSompi,
                maxFeeSompi = maxFeeSompi,
                profileFieldKey = reference.fieldKey,
                publicValue = publicValue
            ),
            ownerSelection = ownerSelection,
            owner = owner,
            createdAtMillis = createdAtMillis,
            expiresAtMillis = createdAtMillis + 120_000L,
            verifiedMediaReference = reference
        )
    }

    private fun makeDraft(
        operation: OperationContract,
        ownerSelection: WalletKnsOwnerSelection,
        owner: WalletKnsResolvedOwner,
        createdAtMillis: Long,
        expiresAtMillis: Long,
        verifiedMediaReference: WalletKnsVerifiedMediaReference?
    ): WalletKnsOperationDraft {
        // The intent id is a lowercase UUID. The owner route is used for both owner and funding,
        // and payloadSha256 ties the intent to the exact payload bytes.
        val intent = WalletKnsOperationIntent(
            intentId = uuidGenerator().toString().lowercase(Locale.US),
            operation = operation.operation,
            network = owner.binding.route.network,
            domainOrAsset = operation.domainOrAsset,
            payloadSha256 = Hashing.sha256Hex(operation.payloadJson),
            ownerRoute = owner.binding.route,
            fundingRoute = owner.binding.route,
            targetAddress = operation.targetAddress,
            commitSompi = operation.commitSompi,
            revealSompi = operation.revealSompi,
            maxFeeSompi = operation.maxFeeSompi,
            identitySequence = owner.identitySequence,
            createdAtMillis = createdAtMillis,
            expiresAtMillis = expiresAtMillis
        ).validate()
        if (verifiedMediaReference == null) {
            return WalletKnsOperationDraft(
                ownerSelection,
                owner,
                operation.profileFieldKey,
                operation.publicValue,
                operation.payloadJson,
                intent
            )
        }
        // A media draft goes through the verifiedMedia factory, and a missing field key or value
        // there becomes InvalidIntent instead of a null.
        return WalletKnsOperationDraft.verifiedMedia(
            ownerSelection,
            owner,
            operation.profileFieldKey ?: fail(WalletKnsOperationFailure.InvalidIntent),
            operation.publicValue ?: fail(WalletKnsOperationFailure.InvalidIntent),
            operation.payloadJson,
            intent,
            verifiedMediaReference
        )
    }

    // Draft and consent are both checked against a single clock reading. The ledger records the
    // authorization under a new lowercase UUID and is handed the device-authentication result.
    suspend fun authorize(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent?,
        deviceAuthenticationSucceeded: Boolean
    ): WalletKnsAuthorizationReceipt {
        val checkedAtMillis = nowMillis()
        validateDraft(draft, checkedAtMillis)
        // A missing consent gives ConsentRequired, which is distinct from the InvalidIntent
        // failures.
        if (consent == null) fail(WalletKnsOperationFailure.ConsentRequired)
        consent.validate(draft.intent, checkedAtMillis)
        // The receipt returned here is what prepare later passes to the signer.
        return authorizationLedger.authorize(
            intent = draft.intent,
            authorizationId = uuidGenerator().toString().lowercase(Locale.US),
            deviceAuthenticationSucceeded = deviceAuthenticationSucceeded,
            nowMillis = checkedAtMillis
        )
    }

    // The owner is checked before signing and again after, because the repository, UTXO and fee
    // calls suspend and the resolved owner may change meanwhile; a change gives SignerStateChanged
    // and the prepared result is dropped.
    suspend fun prepare(
        draft: WalletKnsOperationDraft,
        authorization: WalletKnsAuthorizationReceipt,
        feeMultiplier: Double = 1.0
    ): WalletKnsPreparedOperation {
        validateDraft(draft, nowMillis())
        validateCurrentOwner(draft)
        val prepared = when (draft.intent.operation) {
            // SetPrimaryDomain fetches no UTXOs: the payload is signed raw with the legacy fee
            // policy, and feeMultiplier is ignored.
            WalletKnsOperation.SetPrimaryDomain -> {
                val signer = repository.walletV2KnsOperationSigner(
                    selection = draft.ownerSelection,
                    expectedOwner = draft.resolvedOwner,
                    authorizationLedger = authorizationLedger,
                    feePolicy = NativeKaspaFeePolicy.legacy
                )
                WalletKnsPreparedOperation.RawSignature(
                    signer.signRaw(
                        intent = draft.intent,
                        payload = draft.payloadJson,
                        receipt = authorization,
                        nowMillis = nowMillis()
                    )
                )
            }
            // The other operations fetch UTXOs for the owner's address, read the current fee
            // policy and build a commit/reveal pair scaled by feeMultiplier.
            WalletKnsOperation.DomainInscribe,
            WalletKnsOperation.ProfileFieldUpdate,
            WalletKnsOperation.DomainTransfer -> {
                val utxos = utxoSource.fetchUtxos(draft.resolvedOwner.binding.route.address)
                val feePolicy = feePolicyProvider()
                val signer = repository.walletV2KnsOperationSigner(
                    selection = draft.ownerSelection,
                    expectedOwner = draft.resolvedOwner,
                    authorizationLedger = authorizationLedger,
                    feePolicy = feePolicy
                )
                WalletKnsPreparedOperation.CommitReveal(
                    signer.prepareCommitReveal(
                        intent = draft.intent,
                        payload = draft.payloadJson,
                        utxos = utxos,
                        receipt = authorization,
                        nowMillis = nowMillis(),
                        feeMultiplier = feeMultiplier
                    )
                )
            }
        }
        // This second check catches an owner change that happened during signing.
        validateCurrentOwner(draft)
        return prepared
    }

    // First checks that the intent still points at the draft's resolved route, network and
    // identity sequence, then checks the signer's output for whichever kind of operation was
    // prepared.
    internal fun validatePrepared(
        prepared: WalletKnsPreparedOperation,
        draft: WalletKnsOperationDraft
    ) {
        val route = draft.resolvedOwner.binding.route
        if (
            draft.intent.ownerRoute != route ||
            draft.intent.fundingRoute != route ||
            draft.intent.network != route.network ||
            draft.intent.identitySequence != draft.resolvedOwner.identitySequence
        ) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
        when (prepared) {
            is WalletKnsPreparedOperation.RawSignature -> {
                val signed = prepared.signed
                // A raw signature is valid only for SetPrimaryDomain. It must carry this intent's
                // hash, route and sequence, sign exactly the draft payload, which must hash to
                // payloadSha256, and have a signature that passes isLowerMediaHex with length 128.
                if (
                    draft.intent.operation != WalletKnsOperation.SetPrimaryDomain ||
                    signed.intentSha256 != draft.intent.intentSha256() ||
                    signed.route != route ||
                    signed.identitySequence != draft.intent.identitySequence ||
                    signed.rawMessage != draft.payloadJson ||
                    Hashing.sha256Hex(signed.rawMessage) !=
                        draft.intent.payloadSha256 ||
                    !signed.signatureHex.isLowerMediaHex(128)
                ) {
                    fail(WalletKnsOperationFailure.TransactionMismatch)
                }
            }
            is WalletKnsPreparedOperation.CommitReveal -> {
                val signed = prepared.signed
                // The reveal target the signer used must equal what WalletKnsRevealTargetPolicy
                // resolves for this intent and route.
                val revealTarget =
                    WalletKnsRevealTargetPolicy.resolve(draft.intent, route)
                // The output must have an accepted local attestation, and the flags must differ:
                // the commit must have allowOrphan false and the reveal allowOrphan true.
                if (
                    !signed.hasAcceptedLocalAttestation() ||
                    draft.intent.operation == WalletKnsOperation.SetPrimaryDomain ||
                    signed.intentSha256 != draft.intent.intentSha256() ||
                    signed.route != route ||
                    signed.identitySequence != draft.intent.identitySequence ||
                    signed.revealTargetAddress != revealTarget ||
                    signed.signedCommit.allowOrphan ||
                    !signed.signedReveal.allowOrphan
                ) {
                    fail(WalletKnsOperationFailure.TransactionMismatch)
                }
                // Both transaction ids must be present and pass isLowerMediaHex with length 64, or
                // TransactionMismatch is raised; the returned values are not used.
                canonicalLocalTransactionId(signed.signedCommit.transactionIdHex)
                canonicalLocalTransactionId(signed.signedReveal.transactionIdHex)
            }
        }
    }

    // The draft is validated on both sides of the suspending repository lookup, so a draft that
    // expires during the lookup is still rejected. The freshly resolved owner must then compare
    // equal to the owner captured in the draft.
    internal suspend fun validateCurrentOwner(draft: WalletKnsOperationDraft) {
        validateDraft(draft, nowMillis())
        val current = repository.walletV2KnsResolvedOwner(draft.ownerSelection)
        validateDraft(draft, nowMillis())
        if (current != draft.resolvedOwner) {
            fail(WalletKnsOperationFailure.SignerStateChanged)
        }
    }

    // Checks the intent at checkedAtMillis, the owner against the selection, and the payload
    // against a version rebuilt from the intent's own fields, so changing either the payload or
    // the intent gives InvalidIntent.
    private fun validateDraft(draft: WalletKnsOperationDraft, checkedAtMillis: Long) {
        draft.intent.validate(checkedAtMillis)
        validateOwner(draft.resolvedOwner, draft.ownerSelection)
        // A 3000-byte payload passes for SetPrimaryDomain under the 4096-byte limit but would fail
        // for any chain operation under the 520-byte limit.
        val maximumBytes = if (draft.intent.operation == WalletKnsOperation.SetPrimaryDomain) {
            MaximumRawPayloadBytes
        } else {
            MaximumChainPayloadBytes
        }
        // The payload must be non-empty, free of NUL, well-formed Unicode, equal to
        // expectedPayload, within the byte limit, and must hash to payloadSha256.
        if (
            draft.intent.ownerRoute != draft.resolvedOwner.binding.route ||
            draft.intent.fundingRoute != draft.resolvedOwner.binding.route ||
            draft.intent.identitySequence != draft.resolvedOwner.identitySequence ||
            draft.payloadJson.isEmpty() ||
            '\u0000' in draft.payloadJson ||
            !isWellFormedUnicode(draft.payloadJson) ||
            expectedPayload(draft) != draft.payloadJson ||
            draft.payloadJson.toByteArray(Charsets.UTF_8).size > maximumBytes ||
            Hashing.sha256Hex(draft.payloadJson) != draft.intent.payloadSha256
        ) {
            fail(WalletKnsOperationFailure.InvalidIntent)
        }
    }

    // The legacy selection requires identity sequence 0; the communication selection allows any
    // non-negative sequence. Both require the binding mode to match the selection and the route to
    // pass its strict check.
    private fun validateOwner(
        owner: WalletKnsResolvedOwner,
        selection: WalletKnsOwnerSelection
    ) {
        when (selection) {
            WalletKnsOwnerSelection.LegacyCompatibility -> {
                if (
                    owner.binding.mode != WalletKnsOwnerBindingMode.LegacyCompatibility ||
                    owner.identitySequence != 0L ||
                    !owner.binding.route.isStrictLegacyKnsRoute()
                ) fail(WalletKnsOperationFailure.InvalidRoute)
            }
            WalletKnsOwnerSelection.CommunicationIdentity -> {
                if (
                    owner.binding.mode != WalletKnsOwnerBindingMode.CommunicationIdentity ||
                    owner.identitySequence < 0L ||
                    !owner.binding.route.isStrictCommunicationKnsRoute()
                ) fail(WalletKnsOperationFailure.InvalidRoute)
            }
        }
    }

    // Canonicalizes the request, builds its payload and chooses the amounts, throwing
    // InvalidIntent on any rule it breaks.
    private fun operationContract(
        request: WalletKnsOperationRequest,
        owner: WalletKnsResolvedOwner,
        createdAtMillis: Long
    ): OperationContract {
        return when (request) {
            is WalletKnsOperationRequest.DomainInscribe -> {
                // " Alice.KAS " becomes the label "alice", domainOrAsset "alice.kas" and the
                // payload {"op":"create","p":"domain","v":"alice"}. The commit amount and maximum
                // fee must be positive, and the reveal amount may be zero.
                val label = canonicalDomainLabel(request.domain)
                if (
                    request.commitSompi <= 0L ||
                    request.revealSompi < 0L ||
                    request.maxFeeSompi <= 0L
                ) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                OperationContract(
                    operation = WalletKnsOperation.DomainInscribe,
                    domainOrAsset = "$label.kas",
                    payloadJson = knsObject(
                        "op" to JsonValue.Text("create"),
                        "p" to JsonValue.Text("domain"),
                        "v" to JsonValue.Text(label)
                    ),
                    targetAddress = null,
                    commitSompi = request.commitSompi,
                    revealSompi = request.revealSompi,
                    maxFeeSompi = request.maxFeeSompi,
                    profileFieldKey = null,
                    publicValue = null
                )
            }
            is WalletKnsOperationRequest.SetPrimaryDomain -> {
                // The payload embeds createdAtMillis as its timestamp, so expectedPayload can
                // rebuild it from the intent. There are no commit or reveal amounts, and the
                // maximum fee is 0.
                val domainId = canonicalAssetId(request.domainId)
                OperationContract(
                    operation = WalletKnsOperation.SetPrimaryDomain,
                    domainOrAsset = domainId,
                    payloadJson = knsObject(
                        "domainId" to JsonValue.Text(domainId),
                        "timestamp" to JsonValue.Integer(createdAtMillis)
                    ),
                    targetAddress = null,
                    commitSompi = null,
                    revealSompi = null,
                    maxFeeSompi = 0L,
                    profileFieldKey = null,
                    publicValue = null
                )
            }
            is WalletKnsOperationRequest.ProfileFieldUpdate -> {
                // Avatar and banner keys are refused here, so only
                // createVerifiedMediaProfileFieldDraft can build them. The value is trimmed, and
                // its length is counted in code points, so an emoji stored as a surrogate pair
                // counts as 1.
                val assetId = canonicalAssetId(request.assetId)
                val publicValue = request.value.trim()
                if (
                    request.key == KnsProfileFieldKey.AvatarUrl ||
                    request.key == KnsProfileFieldKey.BannerUrl ||
                    publicValue.codePointCount(0, publicValue.length) >
                        request.key.maxLength ||
                    '\u0000' in publicValue ||
                    !isWellFormedUnicode(publicValue) ||
                    request.maxFeeSompi <= 0L
                ) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                OperationContract(
                    operation = WalletKnsOperation.ProfileFieldUpdate,
                    domainOrAsset = assetId,
                    payloadJson = knsObject(
                        "id" to JsonValue.Text(assetId),
                        "key" to JsonValue.Text(request.key.rawName),
                        "op" to JsonValue.Text("addProfile"),
                        "value" to JsonValue.Text(publicValue)
                    ),
                    targetAddress = null,
                    commitSompi = ProfileCommitSompi,
                    revealSompi = ProfileRevealSompi,
                    maxFeeSompi = request.maxFeeSompi,
                    profileFieldKey = request.key,
                    publicValue = publicValue
                )
            }
            is WalletKnsOperationRequest.DomainTransfer -> {
                // The target is trimmed and lowercased before the strict address check, and
                // sending to the owner's own address is refused.
                val assetId = canonicalAssetId(request.assetId)
                val target = request.targetAddress.trim().lowercase(Locale.US)
                if (
                    request.maxFeeSompi <= 0L ||
                    target == owner.binding.route.address ||
                    !isCanonicalAddress(target, owner.binding.route.network)
                ) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                OperationContract(
                    operation = WalletKnsOperation.DomainTransfer,
                    domainOrAsset = assetId,
                    payloadJson = knsObject(
                        "id" to JsonValue.Text(assetId),
                        "op" to JsonValue.Text("transfer"),
                        "p" to JsonValue.Text("domain"),
                        "to" to JsonValue.Text(target)
                    ),
                    targetAddress = target,
                    commitSompi = TransferCommitSompi,
                    revealSompi = TransferRevealSompi,
                    maxFeeSompi = request.maxFeeSompi,
                    profileFieldKey = null,
                    publicValue = null
                )
            }
        }
    }

    // Rebuilds the payload from intent fields only and checks which draft-only fields each
    // operation is allowed to carry.
    private fun expectedPayload(draft: WalletKnsOperationDraft): String {
        return when (draft.intent.operation) {
            WalletKnsOperation.SetPrimaryDomain -> {
                if (draft.verifiedMediaReference != null || draft.profileFieldKey != null || draft.publicValue != null) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                knsObject(
                    "domainId" to JsonValue.Text(draft.intent.domainOrAsset),
                    "timestamp" to JsonValue.Integer(draft.intent.createdAtMillis)
                )
            }
            // Removes the ".kas" suffix that operationContract added, so "alice.kas" gives back
            // "v":"alice".
            WalletKnsOperation.DomainInscribe -> {
                if (
                    draft.verifiedMediaReference != null ||
                    draft.profileFieldKey != null ||
                    draft.publicValue != null ||
                    !draft.intent.domainOrAsset.endsWith(".kas")
                ) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                knsObject(
                    "op" to JsonValue.Text("create"),
                    "p" to JsonValue.Text("domain"),
                    "v" to JsonValue.Text(draft.intent.domainOrAsset.dropLast(4))
                )
            }
            // This mirrors the two create paths: a media reference requires an avatar or banner
            // key and the communication identity, and a plain draft must not use either key.
            WalletKnsOperation.ProfileFieldUpdate -> {
                val fieldKey = draft.profileFieldKey
                    ?: fail(WalletKnsOperationFailure.InvalidIntent)
                val value = draft.publicValue
                    ?: fail(WalletKnsOperationFailure.InvalidIntent)
                val media = draft.verifiedMediaReference
                if (media != null) {
                    if (
                        (fieldKey != KnsProfileFieldKey.AvatarUrl &&
                            fieldKey != KnsProfileFieldKey.BannerUrl) ||
                        draft.ownerSelection != WalletKnsOwnerSelection.CommunicationIdentity ||
                        !media.matchesProfileFieldUpdate(
                            draft.resolvedOwner.binding.route,
                            draft.resolvedOwner.identitySequence,
                            draft.intent.domainOrAsset,
                            fieldKey,
                            value
                        )
                    ) fail(WalletKnsOperationFailure.InvalidIntent)
                } else if (
                    fieldKey == KnsProfileFieldKey.AvatarUrl ||
                    fieldKey == KnsProfileFieldKey.BannerUrl
                ) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                knsObject(
                    "id" to JsonValue.Text(draft.intent.domainOrAsset),
                    "key" to JsonValue.Text(fieldKey.rawName),
                    "op" to JsonValue.Text("addProfile"),
                    "value" to JsonValue.Text(value)
                )
            }
            // The transfer target is read from the intent, so a draft whose intent has no target
            // fails here.
            WalletKnsOperation.DomainTransfer -> {
                val target = draft.intent.targetAddress
                    ?: fail(WalletKnsOperationFailure.InvalidIntent)
                if (
                    draft.verifiedMediaReference != null ||
                    draft.profileFieldKey != null ||
                    draft.publicValue != null
                ) {
                    fail(WalletKnsOperationFailure.InvalidIntent)
                }
                knsObject(
                    "id" to JsonValue.Text(draft.intent.domainOrAsset),
                    "op" to JsonValue.Text("transfer"),
                    "p" to JsonValue.Text("domain"),
                    "to" to JsonValue.Text(target)
                )
            }
        }
    }

    // Trims, lowercases and strips one ".kas" suffix, then allows only a-z, 0-9 and '-' with no
    // hyphen at either end, in 1 to 252 bytes. "my-name.kas" gives "my-name"; "a.kas.kas" leaves
    // "a.kas", which is rejected for its '.', and "ñ" is rejected because neither of its two UTF-8
    // bytes is in range.
    private fun canonicalDomainLabel(raw: String): String {
        val value = raw.trim().lowercase(Locale.US).let {
            if (it.endsWith(".kas")) it.dropLast(4) else it
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        if (
            bytes.isEmpty() ||
            bytes.size > MaximumDomainLabelBytes ||
            bytes.first() == '-'.code.toByte() ||
            bytes.last() == '-'.code.toByte() ||
            bytes.any { it != '-'.code.toByte() && it !in '0'.code.toByte()..'9'.code.toByte() && it !in 'a'.code.toByte()..'z'.code.toByte() }
        ) fail(WalletKnsOperationFailure.InvalidIntent)
        return value
    }

    // Returns the trimmed value, so callers compare against it when the original must already be
    // canonical.
    private fun canonicalAssetId(raw: String): String {
        val value = raw.trim()
        if (
            value.isEmpty() ||
            value.toByteArray(Charsets.UTF_8).size > MaximumAssetIdBytes ||
            value.any(Char::isISOControl) ||
            !isWellFormedUnicode(value)
        ) fail(WalletKnsOperationFailure.InvalidIntent)
        return value
    }

    // A null or malformed id gives TransactionMismatch, the same failure as a field mismatch.
    private fun canonicalLocalTransactionId(value: String?): String {
        if (value == null || !value.isLowerMediaHex(64)) {
            fail(WalletKnsOperationFailure.TransactionMismatch)
        }
        return value
    }

    // The commit and reveal amounts are null only for SetPrimaryDomain. The field key and public
    // value are set only for ProfileFieldUpdate.
    private data class OperationContract(
        val operation: WalletKnsOperation,
        val domainOrAsset: String,
        val payloadJson: String,
        val targetAddress: String?,
        val commitSompi: Long?,
        val revealSompi: Long?,
        val maxFeeSompi: Long,
        val profileFieldKey: KnsProfileFieldKey?,
        val publicValue: String?
    )
}
