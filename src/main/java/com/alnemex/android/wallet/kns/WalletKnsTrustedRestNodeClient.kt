/*
 * Submits signed transactions to a fixed per-network REST node over HTTPS and asks whether a
 * transaction has been accepted. Any departure from the expected request or response shape becomes
 * a thrown WalletKnsTrustedRestNodeException. Both public methods first require a canonical id and
 * the same network the client was built for. They then build a JSON POST through request, run it
 * on the transport and parse the reply through responseObject or responseArray, each of which
 * first checks the response URL and size. Each result names an evidence source whose endpoint id
 * is the fixed submit or status URL.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.KaspaSubmitErrorClassifier
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class WalletKnsTrustedRestNodeClient(
    private val network: CoreNetwork,
    private val transport: WalletKnsTrustedHttpTransport =
        WalletKnsUrlConnectionHttpTransport(),
    private val userAgent: String = "AlneMex-Android-KNS-V2",
) : WalletKnsSourcePreservingSubmitter, WalletKnsTransactionStatusChecker {
    /**
     * Fixed from the constructor network; request rejects any URL whose host differs from this
     * one.
     */
    private val baseUrl = baseUrl(network)
    private val submitUrl = URL("${baseUrl.toExternalForm()}/transactions")
    private val statusUrl = URL("${baseUrl.toExternalForm()}/transactions/acceptance")

    override val submissionEvidenceSource = WalletKnsEvidenceSource(
        network = network,
        purpose = WalletKnsEvidencePurpose.NodeSubmit,
        trust = WalletKnsEvidenceTrust.FixedTls,
        endpointId = submitUrl.toExternalForm(),
    )
    override val statusEvidenceSource = WalletKnsEvidenceSource(
        network = network,
        purpose = WalletKnsEvidencePurpose.ConsensusStatus,
        trust = WalletKnsEvidenceTrust.FixedTls,
        endpointId = statusUrl.toExternalForm(),
    )

    override suspend fun submitTransactionPreservingSource(
        transaction: NativeSignedContextualMessageTransaction,
        network: CoreNetwork,
    ): WalletKnsSourceSubmissionResult {
        // The caller's id must already be 64 lowercase hex characters; uppercase input is rejected
        // here rather than lowercased, unlike the id the node returns.
        val expectedId = canonicalTransactionId(transaction.transactionIdHex)
            ?: clientFail(WalletKnsTrustedRestNodeFailure.InvalidRequest)
        if (network != this.network) clientFail(WalletKnsTrustedRestNodeFailure.InvalidRequest)
        val transactionJson = transaction.transactionModelJson.toByteArray(Charsets.UTF_8)
        // Size is measured on the UTF-8 bytes before parsing; an empty model or one over 1 MiB
        // fails as InvalidRequest.
        if (transactionJson.isEmpty() || transactionJson.size > MaximumRequestBytes) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidRequest)
        }
        // Parsed into a JSONObject so the body embeds it as a nested object rather than as a
        // quoted string.
        val transactionModel = try {
            JSONObject(transaction.transactionModelJson)
        } catch (error: Exception) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidRequest, error)
        }
        val body = JSONObject()
            .put("allowOrphan", transaction.allowOrphan)
            .put("transaction", transactionModel)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val response = transport.execute(request(submitUrl, body))
        val responseJson = responseObject(response)
        // Any key other than transactionId or error makes the reply InvalidResponse, whatever the
        // status code.
        responseJson.requireOnlyKeys(setOf("transactionId", "error"))
        // The node's id is trimmed and lowercased before the canonical check, so a padded or
        // uppercase echo still matches; a missing or malformed id becomes null.
        val returnedId = normalizedTransactionId(responseJson.optionalString("transactionId"))
        val errorText = responseJson.optionalString("error")
        // Any 2xx counts only with no error text and an echoed id equal to the expected one; a
        // null id never equals it, so it gives TransactionMismatch.
        if (response.statusCode in 200..299) {
            if (errorText != null || returnedId != expectedId) {
                clientFail(WalletKnsTrustedRestNodeFailure.TransactionMismatch)
            }
            return WalletKnsSourceSubmissionResult(
                transactionId = expectedId,
                network = this.network,
                source = WalletKnsSubmissionSource.NodeAccepted,
                evidenceSource = submissionEvidenceSource,
            )
        }
        // On a non-2xx reply the error text goes to KaspaSubmitErrorClassifier wrapped in an
        // IOException. The same id means the node already holds the transaction, a different id is
        // a mismatch, and no extracted id or no error text falls through to Rejected.
        if (errorText != null) {
            val alreadyAccepted = KaspaSubmitErrorClassifier
                .acceptedNetworkTxId(IOException(errorText))
            if (alreadyAccepted == expectedId) {
                return WalletKnsSourceSubmissionResult(
                    transactionId = expectedId,
                    network = this.network,
                    source = WalletKnsSubmissionSource.StrictAlreadyAccepted,
                    evidenceSource = submissionEvidenceSource,
                )
            }
            if (alreadyAccepted != null) {
                clientFail(WalletKnsTrustedRestNodeFailure.TransactionMismatch)
            }
        }
        clientFail(WalletKnsTrustedRestNodeFailure.Rejected)
    }

    override suspend fun status(
        transactionId: String,
        network: CoreNetwork,
    ): WalletKnsTransactionStatusResult {
        val expectedId = canonicalTransactionId(transactionId)
            ?: clientFail(WalletKnsTrustedRestNodeFailure.InvalidRequest)
        if (network != this.network) clientFail(WalletKnsTrustedRestNodeFailure.InvalidRequest)
        // Produces {"transactionIds":["<id>"]} with the single canonical id.
        val body = JSONObject()
            .put("transactionIds", JSONArray().put(expectedId))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val response = transport.execute(request(statusUrl, body))
        // Only exactly 200 passes here, whereas submit takes any 2xx.
        if (response.statusCode != 200) clientFail(WalletKnsTrustedRestNodeFailure.Rejected)
        val array = responseArray(response)
        // One id was asked for, so exactly one entry must come back.
        if (array.length() != 1) clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
        val status = array.optJSONObject(0) ?: clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
        status.requireOnlyKeys(
            setOf(
                "transactionId",
                "accepted",
                "acceptingBlockHash",
                "acceptingBlueScore",
                "acceptingTimestamp",
            ),
        )
        val returnedId = normalizedTransactionId(status.optionalString("transactionId"))
        if (returnedId != expectedId) clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
        val accepted = status.strictBoolean("accepted")
            ?: clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
        // Acceptance needs a 64-character lowercase hex block hash (checked with the id rule), a
        // blue score of at least 0 and a timestamp above 0. These values are only checked, not
        // returned.
        val evidence = if (accepted) {
            val blockHash = status.optionalString("acceptingBlockHash")
            val blueScore = status.strictLongOrNull("acceptingBlueScore")
            val timestamp = status.strictLongOrNull("acceptingTimestamp")
            if (
                canonicalTransactionId(blockHash) == null ||
                blueScore == null || blueScore < 0L ||
                timestamp == null || timestamp <= 0L
            ) {
                clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
            }
            WalletKnsTransactionStatusEvidence.ConsensusAccepted
        } else {
            // A not-accepted entry must have all three accepting fields absent or null; any
            // present value contradicts accepted=false.
            if (
                !status.isAbsent("acceptingBlockHash") ||
                !status.isAbsent("acceptingBlueScore") ||
                !status.isAbsent("acceptingTimestamp")
            ) {
                clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
            }
            WalletKnsTransactionStatusEvidence.NotFound
        }
        return WalletKnsTransactionStatusResult(
            transactionId = expectedId,
            network = this.network,
            evidence = evidence,
            evidenceSource = statusEvidenceSource,
        )
    }

    /**
     * The URL must use https, share the base host, carry no explicit port (-1), and have no user
     * info, query or fragment; the body is capped at 1 MiB.
     */
    private fun request(url: URL, body: ByteArray): WalletKnsTrustedHttpRequest {
        if (
            body.size > MaximumRequestBytes ||
            url.protocol != "https" ||
            url.host != baseUrl.host ||
            url.port != -1 ||
            url.userInfo != null ||
            url.query != null ||
            url.ref != null
        ) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidEndpoint)
        }
        return WalletKnsTrustedHttpRequest(
            url = url,
            method = "POST",
            headers = mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json",
                "User-Agent" to userAgent,
            ),
            body = body,
        )
    }

    /**
     * validateResponse runs before decoding; malformed JSON is rethrown as InvalidResponse with
     * the parse error as cause.
     */
    private fun responseObject(response: WalletKnsTrustedHttpResponse): JSONObject {
        response.validateResponse()
        return try {
            JSONObject(response.body.toString(Charsets.UTF_8))
        } catch (error: Exception) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse, error)
        }
    }

    private fun responseArray(response: WalletKnsTrustedHttpResponse): JSONArray {
        response.validateResponse()
        return try {
            JSONArray(response.body.toString(Charsets.UTF_8))
        } catch (error: Exception) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse, error)
        }
    }

    // Accepts only bounded HTTPS responses whose final URL is one of the fixed endpoints.
    private fun WalletKnsTrustedHttpResponse.validateResponse() {
        // The response path picks which fixed URL to expect; any other path yields null, which no
        // external form equals, so it fails. A redirect to another host or one that adds a query
        // also changes the external form and fails.
        val expectedUrl = when (responseUrl.path) {
            submitUrl.path -> submitUrl.toExternalForm()
            statusUrl.path -> statusUrl.toExternalForm()
            else -> null
        }
        if (
            body.isEmpty() ||
            body.size > MaximumResponseBytes ||
            responseUrl.protocol != "https" ||
            responseUrl.toExternalForm() != expectedUrl
        ) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
        }
    }

    companion object {
        /**
         * 1 MiB cap on request bodies; responses are capped at 64 KiB.
         */
        const val MaximumRequestBytes = 1_048_576
        const val MaximumResponseBytes = 65_536

        fun baseUrl(network: CoreNetwork): URL = when (network) {
            CoreNetwork.Mainnet -> URL("https://api.kaspa.org")
            CoreNetwork.Testnet -> URL("https://api-tn10.kaspa.org")
        }

        /**
         * Lenient form for ids read from the node: trims and lowercases, then applies the strict
         * check.
         */
        private fun normalizedTransactionId(value: String?): String? =
            canonicalTransactionId(value?.trim()?.lowercase(Locale.ROOT))

        /**
         * Strict form: "ABC…" fails the lowercase test, and 63 hex characters fail the length
         * test; null input stays null.
         */
        private fun canonicalTransactionId(value: String?): String? =
            value?.takeIf { candidate ->
                candidate == candidate.lowercase(Locale.ROOT) &&
                    candidate.length == 64 &&
                    candidate.all { character ->
                        character in '0'..'9' || character in 'a'..'f'
                    }
            }
    }
}
