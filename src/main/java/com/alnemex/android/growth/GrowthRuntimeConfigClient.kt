/*
 * Fetches the growth config with a conditional GET and turns the HTTP result into a fetch result.
 * The endpoint is validated once in the constructor. The optional ETag becomes an If-None-Match
 * header. A 200 response must have a JSON content type, a valid ETag and a body of 1 to 65,536
 * bytes. A 304 response counts as NotModified only when it echoes the ETag that was sent.
 * Transport exceptions and every other status become Failed with a distinct reason.
 */
package com.alnemex.android.growth

import java.net.URI

/**
 * Production Growth Runtime Config transport client.
 *
 * Boundary contract:
 * - Returns only the canonicalized current ETag, a complete GET
 *   response body, or a bounded failure reason. It does not expose HTTP headers,
 *   mutable response bytes, or query material.
 * - Enforces the production endpoint, JSON media
 *   type, the 64 KiB response-body cap,
 *   and strict 200/304 status handling through [fetch].
 * - Performs no retry and exposes no convenience methods beyond the
 *   public [fetch] entry point.
 */
class GrowthRuntimeConfigClient(
    endpoint: String,
    private val transport: GrowthRuntimeHttpTransport,
    endpointValidator: (String) -> String?
) {
    /**
     * Holds null when the validator rejects the input. In that case every call to fetch returns
     * InvalidEndpoint without touching the transport.
     */
    private val endpoint = endpointValidator(endpoint)

    /**
     * Uses the strict production validator, so only the exact default endpoint string is accepted.
     */
    constructor(
        endpoint: String,
        transport: GrowthRuntimeHttpTransport = UrlConnectionGrowthRuntimeHttpTransport()
    ) : this(endpoint, transport, ::validatedProductionEndpoint)

    fun fetch(etag: String?): GrowthRuntimeConfigFetchResult {
        val validEndpoint = endpoint ?: return GrowthRuntimeConfigFetchResult.Failed(
            GrowthRuntimeConfigFetchResult.Reason.InvalidEndpoint
        )
        // A null ETag sends an unconditional request. A non-null ETag that cannot be canonicalized
        // fails fast instead of being silently dropped.
        val requestEtag = when (etag) {
            null -> null
            else -> GrowthRuntimeEtag.canonicalOrNull(etag) ?: return GrowthRuntimeConfigFetchResult.Failed(
                GrowthRuntimeConfigFetchResult.Reason.MissingOrInvalidEtag
            )
        }
        // A linked map keeps the header insertion order: Accept first, then If-None-Match.
        val headers = linkedMapOf(
            "Accept" to "application/json"
        ).apply {
            if (requestEtag != null) put("If-None-Match", requestEtag)
        }
        // Any exception thrown by the transport is reported as a Transport failure and never
        // propagates to the caller.
        val response = runCatching {
            transport.execute(
                GrowthRuntimeHttpRequest(
                    url = validEndpoint,
                    method = "GET",
                    headers = headers
                )
            )
        }.getOrNull() ?: return GrowthRuntimeConfigFetchResult.Failed(
            GrowthRuntimeConfigFetchResult.Reason.Transport
        )

        return when (response.statusCode) {
            200 -> {
                val contentType = response.header("Content-Type")
                val responseEtag = GrowthRuntimeEtag.canonicalOrNull(response.header("ETag"))
                // The checks run in a fixed order: content type, then ETag, then body size. A
                // response that fails several checks reports only the first failure.
                when {
                    !GrowthRuntimeContentType.isJson(contentType) -> {
                        GrowthRuntimeConfigFetchResult.Failed(
                            GrowthRuntimeConfigFetchResult.Reason.InvalidContentType
                        )
                    }
                    responseEtag == null -> {
                        GrowthRuntimeConfigFetchResult.Failed(
                            GrowthRuntimeConfigFetchResult.Reason.MissingOrInvalidEtag
                        )
                    }
                    response.body.isEmpty() || response.body.size > maximumResponseBytes -> {
                        GrowthRuntimeConfigFetchResult.Failed(
                            GrowthRuntimeConfigFetchResult.Reason.EmptyOrOversizedBody
                        )
                    }
                    else -> {
                        // Copying the body means the result does not share its array with the
                        // response object.
                        GrowthRuntimeConfigFetchResult.Modified(
                            envelopeBytes = response.body.copyOf(),
                            etag = responseEtag
                        )
                    }
                }
            }
            304 -> {
                val responseEtag = GrowthRuntimeEtag.canonicalOrNull(response.header("ETag"))
                // A 304 to an unconditional request, or one whose canonical ETag differs, is
                // treated as an invalid ETag, not as NotModified.
                if (requestEtag != null && responseEtag == requestEtag) {
                    GrowthRuntimeConfigFetchResult.NotModified
                } else {
                    GrowthRuntimeConfigFetchResult.Failed(
                        GrowthRuntimeConfigFetchResult.Reason.MissingOrInvalidEtag
                    )
                }
            }
            else -> {
                GrowthRuntimeConfigFetchResult.Failed(
                    GrowthRuntimeConfigFetchResult.Reason.UnexpectedStatus
                )
            }
        }
    }

    companion object {
        const val defaultEndpoint = "https://config.service.example/v1/invite-links/growth-config"
        private const val maximumResponseBytes = 64 * 1024

        /**
         * Rejects user info, query and fragment, then requires https, the expected host, the
         * expected path and either no port or 443. The final string comparison also rejects
         * equivalent forms. For example, the same URL with an explicit ":443" passes the port
         * check but not the equality check.
         */
        private fun validatedProductionEndpoint(raw: String): String? {
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            if (uri.userInfo != null || uri.query != null || uri.fragment != null) return null
            if (uri.path != "/v1/invite-links/growth-config") return null
            return when {
                uri.scheme != "https" -> null
                uri.host != "config.service.example" -> null
                uri.port != -1 && uri.port != 443 -> null
                uri.toASCIIString() != defaultEndpoint -> null
                else -> uri.toASCIIString()
            }
        }
    }
}
