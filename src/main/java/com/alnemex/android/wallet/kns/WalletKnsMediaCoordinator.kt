/*
 * Runs a three-step media flow: prepare normalizes the source bytes and builds a validated payload
 * bound to the resolved owner, authorize records consent for that payload's descriptor in the
 * ledger, and sign gets a signer for that owner and checks what it returns. Every step first
 * checks the feature gate. Each one reads the owner from the repository again around its
 * suspending call and fails with SignerStateChanged if it differs from the owner captured in
 * prepare. Payload validity is checked against the injected clock at each step.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.protocol.Hashing

class WalletKnsMediaCoordinator(
    private val repository: WalletKnsMediaRepository,
    private val normalizer: WalletKnsMediaNormalizing,
    private val authorizationLedger: WalletKnsMediaAuthorizationLedger,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    suspend fun prepare(request: WalletKnsMediaPreparationRequest): WalletKnsPreparedMedia {
        requireMediaGate()
        val owner = repository.walletV2KnsMediaResolvedOwner()
        validateOwner(owner)
        val normalized = normalizer.normalize(request.sourceBytes, request.kind)
        // Normalization may suspend, so the owner is read again to bind the payload only to an
        // owner that held across it.
        val ownerAfterNormalize = repository.walletV2KnsMediaResolvedOwner()
        if (ownerAfterNormalize != owner) failMedia(WalletKnsMediaFailure.SignerStateChanged)
        val payload = WalletKnsMediaPayload.create(
            imageBytes = normalized,
            kind = request.kind,
            assetId = request.assetId,
            owner = ownerAfterNormalize,
            requestId = request.requestId,
            nonce = request.nonce,
            replacesMediaSha256 = request.replacesMediaSha256,
            createdAtMillis = request.createdAtMillis,
            expiresAtMillis = request.expiresAtMillis,
        ).validate(nowMillis())
        return WalletKnsPreparedMedia(payload = payload, resolvedOwner = ownerAfterNormalize)
    }

    suspend fun authorize(
        prepared: WalletKnsPreparedMedia,
        consent: WalletKnsMediaConsent,
        authorizationId: String,
    ): WalletKnsMediaAuthorization {
        requireMediaGate()
        val at = nowMillis()
        validatePrepared(prepared, at)
        val owner = repository.walletV2KnsMediaResolvedOwner()
        if (owner != prepared.resolvedOwner) failMedia(WalletKnsMediaFailure.SignerStateChanged)
        val authorization = authorizationLedger.authorize(
            descriptor = prepared.payload.descriptor,
            consent = consent,
            authorizationId = authorizationId,
            nowMillis = at,
        )
        // Consent may wait on the user, so a changed owner afterwards calls failMedia instead of
        // returning the authorization.
        val ownerAfterConsent = repository.walletV2KnsMediaResolvedOwner()
        if (ownerAfterConsent != prepared.resolvedOwner) failMedia(WalletKnsMediaFailure.SignerStateChanged)
        return authorization
    }

    suspend fun sign(
        prepared: WalletKnsPreparedMedia,
        authorization: WalletKnsMediaAuthorization,
    ): WalletKnsMediaSigningResult {
        requireMediaGate()
        validatePrepared(prepared, nowMillis())
        val owner = repository.walletV2KnsMediaResolvedOwner()
        if (owner != prepared.resolvedOwner) failMedia(WalletKnsMediaFailure.SignerStateChanged)

        // The signer is built for the prepared owner and uses the same ledger that recorded the
        // authorization.
        val result = repository.walletV2KnsMediaSigner(prepared.resolvedOwner, authorizationLedger)
            .sign(prepared.payload, authorization, nowMillis())
        val ownerAfterSign = repository.walletV2KnsMediaResolvedOwner()
        // This validates again after signing, so a payload that expired while the signer ran is
        // rejected.
        validatePrepared(prepared, nowMillis())
        // Even with an unchanged owner, the result must echo the prepared route, sequence and
        // descriptor hash, its signed message must hash to that same value, and the signature must
        // be 128 lowercase hex characters.
        if (ownerAfterSign != prepared.resolvedOwner ||
            result.route != prepared.resolvedOwner.binding.route ||
            result.identitySequence != prepared.resolvedOwner.identitySequence ||
            result.descriptorSha256 != prepared.payload.descriptor.descriptorSha256() ||
            Hashing.sha256Hex(result.signingMessage) != result.descriptorSha256 ||
            !result.signatureHex.isLowerMediaHex(SignatureHexLength)
        ) failMedia(WalletKnsMediaFailure.SignerStateChanged)
        return result
    }

    private suspend fun requireMediaGate() {
        if (!repository.walletV2KnsMediaGateEnabled()) failMedia(WalletKnsMediaFailure.FeatureDisabled)
    }

    /**
     * The descriptor's route and sequence must match the owner; a mismatch reports InvalidOwner
     * rather than SignerStateChanged.
     */
    private fun validatePrepared(prepared: WalletKnsPreparedMedia, atMillis: Long) {
        validateOwner(prepared.resolvedOwner)
        prepared.payload.validate(atMillis)
        if (prepared.payload.descriptor.ownerRoute != prepared.resolvedOwner.binding.route ||
            prepared.payload.descriptor.identitySequence != prepared.resolvedOwner.identitySequence
        ) failMedia(WalletKnsMediaFailure.InvalidOwner)
    }

    /**
     * Only communication-identity bindings with a communication route and a sequence of zero or
     * more pass.
     */
    private fun validateOwner(owner: WalletKnsResolvedOwner) {
        if (owner.binding.mode != WalletKnsOwnerBindingMode.CommunicationIdentity ||
            owner.identitySequence < 0L ||
            !WalletKnsRouteValidator.isCommunication(owner.binding.route)
        ) failMedia(WalletKnsMediaFailure.InvalidOwner)
    }

    private companion object {
        /**
         * 64 bytes at two hex digits each gives 128.
         */
        const val SignatureHexLength = 64 * 2
    }
}
