/*
 * Talks to a watchtower service over HTTPS POST for four calls: fetching a challenge, sending a
 * registration, reading status and paging receipts. Each public call first checks the feature
 * flags, the service id and the network, then builds a body, sends it through exchange and handles
 * the reply. The challenge, status and receipt calls each send a fresh nonce and give that same
 * nonce to the codec decoder as expectedRequestNonce, while registration returns the checked reply
 * bytes undecoded. exchange ties each request to the normalized origin, checks the reply's URL,
 * size, status and headers, and maps every failure to a
 * ProgrammableBackupWatchRegistrationServiceFailure value.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Construction fails with INVALID_CONFIGURATION when expectedServiceId is not a codec service id
 * or the origin does not normalize. A null transport is replaced by an OkHttp transport built for
 * the normalized origin.
 */
class ProgrammableBackupWatchtowerMobileClient(
    private val configuration: WalletV2FeatureConfiguration,
    private val expectedServiceId: String,
    origin: String,
    private val allowInsecureLoopbackForTests: Boolean = false,
    transport: ProgrammableBackupWatchtowerHttpTransport? = null,
    private val nonceGenerator: ProgrammableBackupWatchtowerRequestNonceGenerator =
        ProgrammableBackupWatchtowerSystemNonceGenerator(),
) : ProgrammableBackupWatchRegistrationChallengeServicePort,
    ProgrammableBackupWatchtowerStatusService {
    /**
     * Initializers run in declaration order, so this check runs before the origin is normalized,
     * and a bad service id fails first.
     */
    init {
        if (!ProgrammableBackupWatchtowerMobileCodec.isServiceId(expectedServiceId)) {
            mobileClientFailure(ProgrammableBackupWatchtowerMobileClientFailure.INVALID_CONFIGURATION)
        }
    }

    /**
     * This property shadows the constructor parameter, so the initializer reads the raw value, and
     * every later request uses only the normalized one.
     */
    private val origin = ProgrammableBackupWatchtowerEndpointPolicy.normalizedOrigin(
        origin,
        allowInsecureLoopbackForTests,
    ) ?: mobileClientFailure(ProgrammableBackupWatchtowerMobileClientFailure.INVALID_CONFIGURATION)
    /**
     * this.origin is required here, because a bare origin would still refer to the raw constructor
     * parameter.
     */
    private val transport = transport ?: ProgrammableBackupWatchtowerOkHttpTransport(
        origin = this.origin,
        allowInsecureLoopbackForTests = allowInsecureLoopbackForTests,
    )

    override suspend fun freshChallenge(serviceId: String): ProgrammableBackupWatchtowerChallenge {
        requireEnabled(serviceId)
        val clientNonce = freshNonce()
        val requestBody = contractRequest {
            ProgrammableBackupWatchtowerMobileCodec.challengeRequest(serviceId, clientNonce)
        }
        // With mutation = false, an I/O failure is reported as TRANSPORT and never as
        // RESPONSE_LOST.
        val response = exchange(
            path = "/v1/watch/challenge",
            body = requestBody,
            maximumResponseBytes = MaximumControlResponseBytes,
            mutation = false,
        )
        return contractResponse {
            ProgrammableBackupWatchtowerMobileCodec.decodeChallenge(
                data = response,
                expectedServiceId = expectedServiceId,
                expectedRequestNonce = clientNonce,
            )
        }
    }

    override suspend fun register(
        serviceId: String,
        canonicalRequestJson: ByteArray,
    ): ByteArray {
        requireEnabled(serviceId)
        // Accepts 1 to 65536 bytes. For example, 65537 bytes fail with PROTOCOL before the
        // contract parses anything.
        if (canonicalRequestJson.isEmpty() || canonicalRequestJson.size > 64 * 1024) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        // Because of this copy, the bytes validated below are the exact bytes sent, even if the
        // caller changes its array during the suspending call.
        val request = canonicalRequestJson.copyOf()
        val requestBinding = contractRequest {
            ProgrammableBackupWatchtowerRegistrationContract.validatedRegistrationRequestBinding(
                data = request,
                expectedServiceId = serviceId,
            )
        }
        // Mainnet registrations are rejected by this client.
        if (requestBinding.network == "mainnet") {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.REJECTED)
        }
        // With mutation = true, timeouts, unexpected exceptions, 408 and 5xx all become
        // RESPONSE_LOST.
        return exchange(
            path = "/v1/watch/registration",
            body = request,
            maximumResponseBytes = MaximumRegistrationResponseBytes,
            mutation = true,
        )
    }

    override suspend fun status(
        plan: ProgrammableBackupWatchtowerMobilePlan,
    ): ProgrammableBackupWatchtowerStatusSnapshot {
        // The plan overload adds a network check on top of the service id and flag checks.
        requireEnabled(plan)
        val clientNonce = freshNonce()
        val requestBody = contractRequest {
            ProgrammableBackupWatchtowerMobileCodec.statusRequest(plan, clientNonce)
        }
        val response = exchange(
            path = "/v1/watch/status",
            body = requestBody,
            maximumResponseBytes = MaximumControlResponseBytes,
            mutation = false,
        )
        return contractResponse {
            ProgrammableBackupWatchtowerMobileCodec.decodeStatus(
                data = response,
                plan = plan,
                expectedRequestNonce = clientNonce,
            )
        }
    }

    /**
     * Unlike the other reads, the receipt page is capped at 64 KiB. after and limit are passed to
     * both the request and the decoder, so the decoder can check the page against what was asked.
     */
    override suspend fun receipts(
        plan: ProgrammableBackupWatchtowerMobilePlan,
        after: ProgrammableBackupWatchtowerReceiptCursor,
        limit: Int,
    ): ProgrammableBackupWatchtowerReceiptPage {
        requireEnabled(plan)
        val clientNonce = freshNonce()
        val requestBody = contractRequest {
            ProgrammableBackupWatchtowerMobileCodec.receiptRequest(
                plan = plan,
                requestNonce = clientNonce,
                after = after,
                limit = limit,
            )
        }
        val response = exchange(
            path = "/v1/watch/receipts",
            body = requestBody,
            maximumResponseBytes = 64 * 1024,
            mutation = false,
        )
        return contractResponse {
            ProgrammableBackupWatchtowerMobileCodec.decodeReceiptPage(
                data = response,
                plan = plan,
                expectedRequestNonce = clientNonce,
                requestedAfter = after,
                requestedLimit = limit,
            )
        }
    }

    /**
     * Passes only when all four feature flags are on, mainnetTransactionsEnabled is off and
     * serviceId equals expectedServiceId. Otherwise it fails with REJECTED.
     */
    private fun requireEnabled(serviceId: String) {
        if (
            !configuration.foundationEnabled ||
            !configuration.toccataContractExecutionEnabled ||
            !configuration.inactivityVaultEnabled ||
            !configuration.automationWatchtowerEnabled ||
            configuration.mainnetTransactionsEnabled ||
            serviceId != expectedServiceId
        ) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.REJECTED)
        }
    }

    private fun requireEnabled(plan: ProgrammableBackupWatchtowerMobilePlan) {
        requireEnabled(plan.serviceId)
        if (plan.network == "mainnet") {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.REJECTED)
        }
    }

    /**
     * A generator that throws gives TEMPORARY_UNAVAILABLE. A value that fails the codec's
     * lower-hex check for 16 bytes gives PROTOCOL.
     */
    private fun freshNonce(): String {
        val nonce = try {
            nonceGenerator.nonceHex()
        } catch (_: Exception) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.TEMPORARY_UNAVAILABLE)
        }
        if (!ProgrammableBackupWatchtowerMobileCodec.isLowerHex(
                value = nonce,
                bytes = 16,
            )
        ) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        return nonce
    }

    private suspend fun exchange(
        path: String,
        body: ByteArray,
        maximumResponseBytes: Int,
        mutation: Boolean,
    ): ByteArray {
        // A path that the endpoint policy cannot join to the origin fails with PROTOCOL before
        // anything is sent.
        val url = ProgrammableBackupWatchtowerEndpointPolicy.url(origin, path)
            ?: serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        val request = ProgrammableBackupWatchtowerHttpRequest(
            url = url,
            body = body.copyOf(),
            maximumResponseBytes = maximumResponseBytes,
        )
        // The built request must pass the endpoint policy's binding check against the origin
        // before it is handed to the transport.
        if (!ProgrammableBackupWatchtowerEndpointPolicy.requestIsBound(
                request = request,
                origin = origin,
                allowInsecureLoopbackForTests = allowInsecureLoopbackForTests,
            )
        ) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }

        val response = try {
            transport.post(request)
        } catch (failure: CancellationException) {
            // CancellationException extends IllegalStateException, so without this rethrow the
            // final catch would turn coroutine cancellation into TRANSPORT or RESPONSE_LOST.
            throw failure
        } catch (failure: ProgrammableBackupWatchRegistrationServiceException) {
            // Failures the transport has already mapped pass through unchanged.
            throw failure
        } catch (_: ProgrammableBackupWatchtowerMobileClientException) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        } catch (failure: IOException) {
            serviceFailure(
                when {
                    !mutation -> ProgrammableBackupWatchRegistrationServiceFailure.TRANSPORT
                    // For reads, every IOException becomes TRANSPORT. For mutations, an
                    // InterruptedIOException such as a socket timeout becomes RESPONSE_LOST, and
                    // other IOExceptions become TRANSPORT.
                    failure is InterruptedIOException ->
                        ProgrammableBackupWatchRegistrationServiceFailure.RESPONSE_LOST
                    else -> ProgrammableBackupWatchRegistrationServiceFailure.TRANSPORT
                },
            )
        } catch (_: Exception) {
            // Any other exception is RESPONSE_LOST for a mutation and TRANSPORT for a read.
            serviceFailure(
                if (mutation) {
                    ProgrammableBackupWatchRegistrationServiceFailure.RESPONSE_LOST
                } else {
                    ProgrammableBackupWatchRegistrationServiceFailure.TRANSPORT
                },
            )
        }
        // A reply that ended at a different URL, or a body over the cap, is rejected even though
        // the transport was given the same cap.
        if (
            response.finalUrl != url ||
            response.body.size > maximumResponseBytes
        ) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }

        val responseBody = response.body.copyOf()
        if (response.statusCode != 200) {
            // Checked before the generic 408/429/5xx branch, so 503 on register gives
            // RESPONSE_LOST, while 503 on status gives TEMPORARY_UNAVAILABLE. A 429 on register
            // still gives TEMPORARY_UNAVAILABLE.
            if (mutation && (response.statusCode == 408 || response.statusCode in 500..599)) {
                serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.RESPONSE_LOST)
            }
            if (response.statusCode == 408 || response.statusCode == 429 || response.statusCode in 500..599) {
                serviceFailure(
                    ProgrammableBackupWatchRegistrationServiceFailure.TEMPORARY_UNAVAILABLE,
                )
            }
            // Any other non-200 code, for example 404 or 302, falls through to PROTOCOL.
            if (response.statusCode in setOf(400, 401, 409, 422)) {
                serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.REJECTED)
            }
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        // The status is checked before the headers, so error mapping never depends on headers. The
        // header must be exactly no-store in any case, so "no-store, private" fails.
        val cacheControl = response.header("cache-control")
            ?.lowercase(Locale.ROOT)
        if (cacheControl != "no-store") {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        val contentTypeOptions = response.header("x-content-type-options")
            ?.lowercase(Locale.ROOT)
        // Requires nosniff and the absence of cookie and authentication-challenge headers.
        if (
            contentTypeOptions != "nosniff" ||
            response.header("set-cookie") != null ||
            response.header("www-authenticate") != null ||
            response.header("proxy-authenticate") != null
        ) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        if (!isJsonContentType(response.header("content-type"))) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        // Even a 200 reply with an empty body fails with PROTOCOL.
        if (responseBody.isEmpty()) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }
        return responseBody
    }

    /**
     * Splits on ';', then trims and lowercases each part. "Application/JSON; charset=UTF-8"
     * passes, "application/json" alone passes, and "application/json;charset=utf-8;q=1" fails
     * because it has three parts.
     */
    private fun isJsonContentType(value: String?): Boolean {
        val parts = value
            ?.split(';')
            ?.map { it.trim().lowercase(Locale.ROOT) }
            ?: return false
        return parts.firstOrNull() == "application/json" &&
            parts.size <= 2 &&
            (parts.size == 1 || parts[1] in setOf("charset=utf-8", "charset=\"utf-8\""))
    }

    /**
     * Any exception while building a request body becomes PROTOCOL, so codec and contract errors
     * never leave this class raw.
     */
    private fun <T> contractRequest(block: () -> T): T =
        try {
            block()
        } catch (_: Exception) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }

    /**
     * Any decoding or nonce-mismatch exception from the codec becomes PROTOCOL.
     */
    private fun <T> contractResponse(block: () -> T): T =
        try {
            block()
        } catch (_: Exception) {
            serviceFailure(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL)
        }

    companion object {
        /**
         * Applies to challenge and status replies. Registration replies are capped at 4 KiB.
         */
        const val MaximumControlResponseBytes = 8 * 1024
        const val MaximumRegistrationResponseBytes = 4 * 1024
    }
}
