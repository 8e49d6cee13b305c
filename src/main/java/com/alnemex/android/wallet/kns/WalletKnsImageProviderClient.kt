/*
 * Talks to a remote image provider over HTTPS in three POST exchanges: challenge, multipart upload
 * and status query. Each signed answer is checked against the local descriptor, authorization,
 * endpoint and trust set before it is returned. A caller first gets a verified challenge from
 * requestChallenge and passes it to upload, which returns either a verified accepted receipt or
 * Pending; status and revalidateAcceptedReference later query the status endpoint for a journaled
 * upload. Every exchange goes through request, executeOnce and validateHttp, which pin the exact
 * endpoint URLs, cap body sizes, reject redirects and require JSON replies.
 */
package com.alnemex.android.wallet.kns

import java.net.URL
import java.util.concurrent.CancellationException

/**
 * The injected nowMillis clock only ever reaches verification through maxOf with the caller's
 * observedAtMillis, so a lagging clock can never move the verification time earlier than the
 * observation.
 */
class WalletKnsImageProviderClient(
    private val endpoint: WalletKnsImageProviderEndpoint,
    private val trustSet: WalletKnsImageProviderTrustSet,
    private val signatureVerifier: WalletKnsImageProviderSignatureVerifier,
    private val transport: WalletKnsImageProviderHttpTransport,
    private val nowMillis: () -> Long,
) : WalletKnsAcceptedMediaReferenceRevalidator {
    /**
     * Exposed for the revalidator interface; accepted journal records must carry this same origin
     * or validateAcceptedStatusBindings rejects them.
     */
    override val providerOrigin: String get() = endpoint.origin

    /**
     * The three URLs are built once at construction, and isExactEndpointUrl accepts only these
     * three, so no request can target any other address.
     */
    private val challengeUrl = endpointUrl(endpoint, ChallengePath)
    private val uploadUrl = endpointUrl(endpoint, UploadPath)
    private val statusUrl = endpointUrl(endpoint, StatusPath)

    /**
     * Validates the prepared inputs, posts them as JSON, and returns a challenge whose signature
     * and bindings have been verified; any failure throws instead of returning.
     */
    suspend fun requestChallenge(
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        mediaSignature: WalletKnsMediaSigningResult,
        providerIdempotencyId: String,
        observedAtMillis: Long,
    ): WalletKnsVerifiedImageProviderChallenge {
        // Runs before any network I/O, so malformed input never produces a request.
        validatePreparedPayload(payload, authorization, mediaSignature, providerIdempotencyId, observedAtMillis)
        val body = WalletKnsImageProviderWireCodec.challengeRequest(
            descriptor = payload.descriptor,
            authorization = authorization,
            descriptorSignatureHex = mediaSignature.signatureHex,
            providerIdempotencyId = providerIdempotencyId,
        )
        val response = executeOnce(request(challengeUrl, "application/json", body))
        response.validateHttp(challengeUrl)
        // Only 200 is accepted here; 201 or 202 fail, unlike in upload and status.
        if (response.statusCode != 200) clientFail(WalletKnsImageProviderClientFailure.UnexpectedStatus)
        val challenge = WalletKnsImageProviderWireCodec.challenge(response.body)
        // Verification never uses a clock earlier than the caller's observation time.
        return WalletKnsVerifiedImageProviderChallenge.verify(
            challenge,
            payload.descriptor,
            authorization,
            providerIdempotencyId,
            endpoint,
            trustSet,
            maxOf(observedAtMillis, nowMillis()),
            signatureVerifier,
        )
    }

    /**
     * Binds the upload to a challenge from requestChallenge that was verified for the same
     * descriptor, authorization, idempotency id and endpoint; returns Accepted with a verified
     * receipt on 200 or 201, or Pending on 202.
     */
    suspend fun upload(
        verifiedChallenge: WalletKnsVerifiedImageProviderChallenge,
        payload: WalletKnsMediaPayload,
        authorization: WalletKnsMediaAuthorization,
        mediaSignature: WalletKnsMediaSigningResult,
        providerIdempotencyId: String,
        observedAtMillis: Long,
    ): WalletKnsImageProviderUploadResult {
        // Work on a private copy of the image bytes.
        val retainedPayload = WalletKnsMediaPayload(payload.descriptor, payload.imageBytes.copyOf())
        // Validation and the multipart body both read the copy, so changes to the caller's array
        // after this point reach neither.
        validatePreparedPayload(retainedPayload, authorization, mediaSignature, providerIdempotencyId, observedAtMillis)
        // Uses the raw observedAtMillis rather than the maxOf with the clock that the receipt
        // check below uses.
        verifiedChallenge.requireUploadBindings(
            retainedPayload.descriptor,
            authorization,
            providerIdempotencyId,
            endpoint,
            observedAtMillis,
        )
        val descriptorHash = retainedPayload.descriptor.descriptorSha256()
        // The boundary is derived from the first 32 characters of the descriptor hash, so the same
        // descriptor always yields the same boundary string.
        val boundary = "alnemex-kns-v2-${descriptorHash.take(32)}"
        // Challenge id, provider key id and provider nonce come from the verified challenge, which
        // ties this upload to that exchange.
        val metadata = WalletKnsImageProviderWireCodec.uploadMetadata(
            authorizationId = authorization.authorizationId,
            challengeId = verifiedChallenge.challengeId,
            descriptorSha256 = descriptorHash,
            descriptorSignatureHex = mediaSignature.signatureHex,
            providerIdempotencyId = providerIdempotencyId,
            providerKeyId = verifiedChallenge.providerKeyId,
            providerNonce = verifiedChallenge.providerNonce,
            requestId = retainedPayload.descriptor.requestId,
        )
        val body = walletKnsImageProviderMultipartBody(boundary, metadata, retainedPayload.imageBytes)
        // The size cap in request applies to the whole multipart body, metadata included, so the
        // image bytes must leave room for it.
        val response = executeOnce(request(uploadUrl, "multipart/form-data; boundary=$boundary", body))
        response.validateHttp(uploadUrl)
        return when (response.statusCode) {
            200, 201 -> {
                val receipt = WalletKnsImageProviderWireCodec.receipt(response.body)
                // Only this call passes the verified challenge into receipt verification; the
                // status paths verify receipts without one.
                val verified = WalletKnsImageProviderReceiptVerification.verifyReceipt(
                    receipt,
                    retainedPayload.descriptor,
                    authorization,
                    providerIdempotencyId,
                    endpoint,
                    trustSet,
                    maxOf(observedAtMillis, nowMillis()),
                    signatureVerifier,
                    verifiedChallenge,
                )
                WalletKnsImageProviderUploadResult.Accepted(verified)
            }
            202 -> {
                // A 202 body still goes through requirePending, and validateHttp has already
                // rejected empty or non-JSON bodies, so an empty 202 fails.
                WalletKnsImageProviderWireCodec.requirePending(response.body)
                WalletKnsImageProviderUploadResult.Pending
            }
            else -> clientFail(WalletKnsImageProviderClientFailure.UnexpectedStatus)
        }
    }

    /**
     * Queries the provider about an upload described by a journal record; a 200 reply can carry a
     * receipt, a not-accepted proof or a pending marker, and a 202 reply means pending.
     */
    suspend fun status(
        authorization: WalletKnsMediaAuthorization,
        journalRecord: WalletKnsMediaUploadJournalRecord,
        observedAtMillis: Long,
    ): WalletKnsImageProviderStatusResult {
        validateStatusBindings(authorization, journalRecord, observedAtMillis, endpoint.origin)
        val descriptor = journalRecord.descriptor
        // The hash is recomputed from the descriptor here, while revalidateAcceptedReference sends
        // the hash stored on the record.
        val descriptorHash = descriptor.descriptorSha256()
        val body = WalletKnsImageProviderWireCodec.statusRequest(
            authorizationId = authorization.authorizationId,
            descriptorSha256 = descriptorHash,
            providerIdempotencyId = journalRecord.providerIdempotencyId,
        )
        val response = executeOnce(request(statusUrl, "application/json", body))
        response.validateHttp(statusUrl)
        // Computed once after the reply so both verification branches use the same time; for
        // example, observed 1_000 with a clock reading 900 gives 1_000.
        val effectiveNow = maxOf(observedAtMillis, nowMillis())
        return when (response.statusCode) {
            200 -> {
                val result = WalletKnsImageProviderWireCodec.status(response.body)
                when (result) {
                    is WalletKnsImageProviderWireStatusResult.Receipt -> WalletKnsImageProviderStatusResult.Accepted(
                        WalletKnsImageProviderReceiptVerification.verifyReceipt(
                            result.receipt,
                            descriptor,
                            authorization,
                            journalRecord.providerIdempotencyId,
                            endpoint,
                            trustSet,
                            effectiveNow,
                            signatureVerifier,
                        ),
                    )
                    is WalletKnsImageProviderWireStatusResult.NotAccepted -> WalletKnsImageProviderStatusResult.NotAccepted(
                        WalletKnsMediaAuthoritativeNotAccepted.verifyJournalProof(
                            result.proof,
                            authorization,
                            journalRecord,
                            endpoint,
                            trustSet,
                            signatureVerifier,
                            effectiveNow,
                        ),
                    )
                    // A pending marker inside a 200 reply is treated the same as a 202 reply.
                    WalletKnsImageProviderWireStatusResult.Pending -> WalletKnsImageProviderStatusResult.Pending
                }
            }
            202 -> {
                WalletKnsImageProviderWireCodec.requirePending(response.body)
                WalletKnsImageProviderStatusResult.Pending
            }
            else -> clientFail(WalletKnsImageProviderClientFailure.UnexpectedStatus)
        }
    }

    /**
     * Rebuilds the authorization from the journal, checks that the record is in an accepted state
     * with complete evidence, queries status again, and requires a receipt that both verifies and
     * equals the stored evidence; every deviation surfaces as JournalMismatch.
     */
    override suspend fun revalidateAcceptedReference(
        journalRecord: WalletKnsMediaUploadJournalRecord,
        observedAtMillis: Long,
    ): WalletKnsImageProviderReceiptVerification {
        // Runs before any request, so an incomplete record fails without network traffic.
        val authorization = journalRecord.acceptedAuthorization()
        journalRecord.validateAcceptedStatusBindings(authorization, observedAtMillis)
        val body = WalletKnsImageProviderWireCodec.statusRequest(
            authorizationId = authorization.authorizationId,
            descriptorSha256 = journalRecord.descriptorSha256,
            providerIdempotencyId = journalRecord.providerIdempotencyId,
        )
        val response = executeOnce(request(statusUrl, "application/json", body))
        response.validateHttp(statusUrl)
        // A 202 counts as a mismatch here because an accepted record expects a definitive receipt.
        if (response.statusCode != 200) {
            throw WalletKnsImageProviderException(WalletKnsImageProviderFailureCode.JournalMismatch)
        }
        // NotAccepted and Pending results both fall through to the elvis and become
        // JournalMismatch.
        val receipt = (WalletKnsImageProviderWireCodec.status(response.body) as?
            WalletKnsImageProviderWireStatusResult.Receipt)?.receipt
            ?: throw WalletKnsImageProviderException(WalletKnsImageProviderFailureCode.JournalMismatch)
        // The also block runs after signature verification, so the returned value both verifies
        // and matches the journal, or the call throws.
        return WalletKnsImageProviderReceiptVerification.verifyReceipt(
            receipt,
            journalRecord.descriptor,
            authorization,
            journalRecord.providerIdempotencyId,
            endpoint,
            trustSet,
            maxOf(observedAtMillis, nowMillis()),
            signatureVerifier,
        ).also { validatePersistedAcceptedEvidence(it, journalRecord) }
    }

    /**
     * Any missing authorization field on the record, or a static validation failure against the
     * descriptor, becomes JournalMismatch.
     */
    private fun WalletKnsMediaUploadJournalRecord.acceptedAuthorization():
        WalletKnsMediaAuthorization {
        val authorizationId = authorizationId ?: acceptedJournalMismatch()
        val authorizedAt = authorizedAtMillis ?: acceptedJournalMismatch()
        val expiresAt = authorizationExpiresAtMillis ?: acceptedJournalMismatch()
        val authorization = WalletKnsMediaAuthorization(
            authorizationId = authorizationId,
            descriptorSha256 = descriptorSha256,
            authorizedAtMillis = authorizedAt,
            expiresAtMillis = expiresAt,
        )
        // WalletKnsMediaException is converted so callers see a single failure code for
        // inconsistent stored data.
        return try {
            authorization.validateStatic(descriptor)
            authorization
        } catch (_: WalletKnsMediaException) {
            acceptedJournalMismatch()
        }
    }

    /**
     * Checks that the record's stored copies of descriptor and authorization fields agree with the
     * objects themselves and that all accepted-upload evidence is present.
     */
    private fun WalletKnsMediaUploadJournalRecord.validateAcceptedStatusBindings(
        authorization: WalletKnsMediaAuthorization,
        observedAtMillis: Long,
    ) {
        try {
            descriptor.validateStatic()
            authorization.validateStatic(descriptor)
        } catch (_: WalletKnsMediaException) {
            acceptedJournalMismatch()
        }
        // Only UploadAccepted, ChainPending and Completed qualify; any other state fails.
        val state = status.state
        val valid = state == WalletKnsMediaUploadJournalState.UploadAccepted ||
            state == WalletKnsMediaUploadJournalState.ChainPending ||
            state == WalletKnsMediaUploadJournalState.Completed
        // Every field must match and every evidence field must be non-null; the observation time
        // may not precede the last journal update, so updatedAtMillis 5_000 with observedAtMillis
        // 4_999 fails.
        val validBindings =
            valid &&
                descriptorSha256 == descriptor.descriptorSha256() &&
                descriptorCreatedAtMillis == descriptor.createdAtMillis &&
                descriptorExpiresAtMillis == descriptor.expiresAtMillis &&
                requestId == descriptor.requestId &&
                mediaSha256 == descriptor.mediaSha256 &&
                width == descriptor.width &&
                height == descriptor.height &&
                byteCount == descriptor.byteCount &&
                ownerRoute == descriptor.ownerRoute &&
                identitySequence == descriptor.identitySequence &&
                authorizationId == authorization.authorizationId &&
                authorizedAtMillis == authorization.authorizedAtMillis &&
                authorizationExpiresAtMillis == authorization.expiresAtMillis &&
                isCanonicalClientUuid(providerIdempotencyId) &&
                providerOrigin == endpoint.origin &&
                providerReceiptId != null &&
                providerProofSha256 != null &&
                acceptedAtMillis != null &&
                immutableMediaUrl != null &&
                observedAtMillis >= status.updatedAtMillis
        if (!validBindings) acceptedJournalMismatch()
    }

    /**
     * Compares the provider-verified receipt field by field with what the journal stored at
     * acceptance, then checks that the reference matches the profile field update for the record's
     * owner, sequence, asset and kind.
     */
    private fun validatePersistedAcceptedEvidence(
        verified: WalletKnsImageProviderReceiptVerification,
        journalRecord: WalletKnsMediaUploadJournalRecord,
    ) {
        val response = verified.uploadResponse
        val valid =
            verified.providerOrigin == journalRecord.providerOrigin &&
                verified.providerIdempotencyId == journalRecord.providerIdempotencyId &&
                response.descriptorSha256 == journalRecord.descriptorSha256 &&
                response.mediaSha256 == journalRecord.mediaSha256 &&
                response.ownerAddress == journalRecord.ownerRoute.address &&
                response.assetId == journalRecord.descriptor.assetId &&
                response.requestId == journalRecord.requestId &&
                response.kind == journalRecord.descriptor.kind &&
                response.network == journalRecord.ownerRoute.network &&
                response.nonce == journalRecord.descriptor.nonce &&
                response.authorizationId == journalRecord.authorizationId &&
                response.authorizationExpiresAtMillis == journalRecord.authorizationExpiresAtMillis &&
                response.acceptedAtMillis == journalRecord.acceptedAtMillis &&
                response.receiptId == journalRecord.providerReceiptId &&
                response.providerProofSha256 == journalRecord.providerProofSha256 &&
                response.imageUrl == journalRecord.immutableMediaUrl &&
                verified.reference.matchesProfileFieldUpdate(
                    journalRecord.ownerRoute,
                    journalRecord.identitySequence,
                    journalRecord.descriptor.assetId,
                    journalRecord.descriptor.kind.profileFieldKey,
                    response.imageUrl,
                )
        if (!valid) acceptedJournalMismatch()
    }

    /**
     * Returning Nothing lets this be used after elvis operators and as a branch result.
     */
    private fun acceptedJournalMismatch(): Nothing =
        throw WalletKnsImageProviderException(WalletKnsImageProviderFailureCode.JournalMismatch)

    /**
     * Makes a single attempt with no retry; client exceptions and coroutine cancellation pass
     * through unchanged, and any other exception becomes TransportFailure.
     */
    private suspend fun executeOnce(request: WalletKnsImageProviderHttpRequest): WalletKnsImageProviderHttpResponse =
        try {
            transport.execute(request)
        } catch (exception: WalletKnsImageProviderClientException) {
            // Caught before the generic Exception branch so an existing client failure is not
            // rewrapped as TransportFailure.
            throw exception
        } catch (cancellation: CancellationException) {
            // Rethrowing keeps coroutine cancellation working instead of reporting it as a
            // transport failure.
            throw cancellation
        } catch (_: Exception) {
            clientFail(WalletKnsImageProviderClientFailure.TransportFailure)
        }

    /**
     * Builds a POST with fixed headers after checking that the body is non-empty, within
     * MaximumRequestBytes (2_162_688 passes, 2_162_689 fails), and aimed at one of the three
     * endpoint URLs.
     */
    private fun request(url: URL, contentType: String, body: ByteArray): WalletKnsImageProviderHttpRequest {
        if (body.isEmpty() || body.size > MaximumRequestBytes || !url.isExactEndpointUrl()) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidRequest)
        }
        return WalletKnsImageProviderHttpRequest(
            url = url,
            method = "POST",
            headers = linkedMapOf(
                "Accept" to "application/json",
                "Accept-Encoding" to "identity",
                "Cache-Control" to "no-store",
                "Content-Type" to contentType,
                "Pragma" to "no-cache",
                "User-Agent" to "AlneMex-Android-KNS-Image-Provider-V2",
            ),
            body = body,
        )
    }

    /**
     * Checks run in order: redirect status, final URL, size, emptiness, content type; the first
     * failure wins.
     */
    private fun WalletKnsImageProviderHttpResponse.validateHttp(expectedUrl: URL) {
        if (statusCode in 300..399) clientFail(WalletKnsImageProviderClientFailure.RedirectRejected)
        // The final response URL must equal the requested one as a string, so a redirect the
        // transport followed silently still fails here.
        if (responseUrl.protocol != "https" || responseUrl.toExternalForm() != expectedUrl.toExternalForm()) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidEndpoint)
        }
        if (body.size > MaximumResponseBytes) clientFail(WalletKnsImageProviderClientFailure.ResponseTooLarge)
        if (body.isEmpty()) clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
        // The comparison is exact, so a header of "application/json; charset=utf-8" fails.
        if (contentType != "application/json") clientFail(WalletKnsImageProviderClientFailure.InvalidContentType)
    }

    /**
     * Rejects user info, query and fragment, then requires the string form to equal one of the
     * three prebuilt endpoint URLs.
     */
    private fun URL.isExactEndpointUrl(): Boolean =
        protocol == "https" &&
            userInfo == null &&
            query == null &&
            ref == null &&
            toExternalForm() in setOf(challengeUrl.toExternalForm(), uploadUrl.toExternalForm(), statusUrl.toExternalForm())

    /**
     * Keeps the endpoint and collaborators out of logs and string output.
     */
    override fun toString(): String = "WalletKnsImageProviderClient([redacted])"

    /**
     * Paths are joined to the endpoint by endpointUrl at construction; the byte limits apply to
     * request and response bodies in request and validateHttp.
     */
    companion object {
        const val UploadPath = "/v1/kns/image/upload"
        const val ChallengePath = "/v1/kns/image/challenge"
        const val StatusPath = "/v1/kns/image/status"
        const val MaximumRequestBytes = 2_162_688
        const val MaximumResponseBytes = 32_768
    }
}
