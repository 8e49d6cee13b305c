/*
 * Validates export access-scope issue requests, turns them into one canonical text payload, and
 * hashes that payload with SHA-256 to get the scope id. normalizeBinding checks the export request
 * and the commitment list, then sorts the commitments. normalizeIssueRequest adds timing and nonce
 * checks on top of it. canonicalPayload and scopeId both go through those checks, so invalid input
 * yields null rather than an exception. Token hashing uses its own domain prefix and returns raw
 * digest bytes.
 */
package com.alnemex.android.wallet.ledger

import java.security.MessageDigest
import java.util.Locale

object PaymentExportAccessScopeCanonical {
    const val scopeDomain: String = "sample_payment_export_scope_v1"
    const val tokenDomain: String = "sample_payment_export_token_v1"
    /**
     * 600,000 ms is ten minutes, compared against expiresAtMillis minus issuedAtMillis.
     */
    const val maximumTtlMillis: Long = 600_000
    const val maximumSelectedAddressCommitments: Int = 16

    fun normalizeIssueRequest(issueRequest: PaymentExportAccessScopeIssueRequest): PaymentExportAccessScopeIssueRequest? {
        val binding = normalizeBinding(issueRequest.binding) ?: return null
        // Issuance must be at or after export time, and the lifetime must be positive and at most
        // maximumTtlMillis. For example, issued at 1000 passes with expiry 601000 but fails with
        // 601001. Because issuedAt is at least 0 and expiry is greater, the subtraction cannot
        // overflow. The nonce must be exactly 32 lowercase hex characters.
        if (
            issueRequest.issuedAtMillis < 0 ||
            binding.request.exportedAtMillis > issueRequest.issuedAtMillis ||
            issueRequest.expiresAtMillis <= issueRequest.issuedAtMillis ||
            issueRequest.expiresAtMillis - issueRequest.issuedAtMillis > maximumTtlMillis ||
            !isLowerHex(issueRequest.nonce, 32)
        ) {
            return null
        }
        return issueRequest.copy(binding = binding)
    }

    fun canonicalPayload(issueRequest: PaymentExportAccessScopeIssueRequest): String? {
        val request = normalizeIssueRequest(issueRequest) ?: return null
        val exportRequest = request.binding.request
        // Key names and line order are fixed, so changing any line changes every scope id. Network
        // names are lowercased with Locale.ROOT so the device locale cannot alter the output. An
        // empty commitment list renders as "selected_address_commitments=".
        return listOf(
            scopeDomain,
            "wallet_root_id=${exportRequest.walletRootId}",
            "network=${exportRequest.network.name.lowercase(Locale.ROOT)}",
            "period_start_millis=${exportRequest.periodStartMillis}",
            "period_end_exclusive_millis=${exportRequest.periodEndExclusiveMillis}",
            "exported_at_millis=${exportRequest.exportedAtMillis}",
            "quote_currency=${exportRequest.quoteCurrency}",
            "output_scale=${exportRequest.outputScale}",
            "privacy_level=${exportRequest.privacyLevel.persistedValue}",
            "format=${request.binding.format.persistedValue}",
            "selected_address_commitments=${request.binding.selectedAddressCommitments.joinToString(",")}",
            "issued_at_millis=${request.issuedAtMillis}",
            "expires_at_millis=${request.expiresAtMillis}",
            "nonce=${request.nonce}",
        ).joinToString(separator = "\n")
    }

    /**
     * Yields 64 lowercase hex characters, which is the shape isScopeId accepts.
     */
    fun scopeId(issueRequest: PaymentExportAccessScopeIssueRequest): String? =
        canonicalPayload(issueRequest)?.sha256Hex()

    internal fun isScopeId(value: String): Boolean = isLowerHex(value, 64)

    /**
     * Tokens have the same shape as scope ids, so length and characters alone cannot tell them
     * apart.
     */
    internal fun isBearerToken(value: String): Boolean = isLowerHex(value, 64)

    // Token hash is domain-separated so it never collides with scope ids.
    internal fun tokenSha256(token: String): ByteArray {
        // A fresh MessageDigest is made on each call, because instances hold state between
        // updates.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest("$tokenDomain\n$token".toByteArray(Charsets.UTF_8))
    }

    // Returns null for invalid bindings; valid commitments are sorted so the payload is order-independent.
    fun normalizeBinding(binding: PaymentExportAccessScopeBinding): PaymentExportAccessScopeBinding? {
        val request = binding.request
        // The period must start at zero or later and be non-empty, and the export time must not
        // precede the period end. Commitments must be at most 16, each 64 lowercase hex
        // characters, with duplicates caught by comparing set size. Summary privacy allows no
        // commitments.
        if (
            !PaymentLedgerCanonical.isRootId(request.walletRootId) ||
            request.periodStartMillis < 0 ||
            request.periodEndExclusiveMillis <= request.periodStartMillis ||
            request.exportedAtMillis < request.periodEndExclusiveMillis ||
            !PaymentValuationCanonical.isQuoteCurrency(request.quoteCurrency) ||
            request.outputScale !in 0..18 ||
            binding.selectedAddressCommitments.size > maximumSelectedAddressCommitments ||
            !binding.selectedAddressCommitments.all { commitment ->
                commitment.length == 64 && commitment.all { char -> char in '0'..'9' || char in 'a'..'f' }
            } ||
            binding.selectedAddressCommitments.toSet().size != binding.selectedAddressCommitments.size ||
            (request.privacyLevel == PaymentExportPrivacyLevel.Summary && binding.selectedAddressCommitments.isNotEmpty())
        ) {
            return null
        }
        // For equal-length lowercase hex, lexicographic sorting equals numeric order.
        return binding.copy(selectedAddressCommitments = binding.selectedAddressCommitments.sorted())
    }

    private fun isLowerHex(value: String, length: Int): Boolean =
        value.length == length && value.all { char -> char in '0'..'9' || char in 'a'..'f' }

    private fun String.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xff) }
}
