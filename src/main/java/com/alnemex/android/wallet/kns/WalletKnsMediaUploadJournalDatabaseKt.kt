/*
 * Validation helpers for journal inputs. They check that a string is a canonical lowercase UUID, a
 * provider origin that comes back unchanged from the endpoint parser, or an HTTPS URL that passes
 * a set of strict shape checks. The two validators throw a journal exception with InvalidInput on
 * failure, while the predicates return false instead of throwing.
 */
@file:JvmName("WalletKnsMediaUploadJournalDatabaseKt")

package com.alnemex.android.wallet.kns

import java.net.URI
import java.util.Locale
import java.util.UUID

@SensitiveAndroidWallet
private const val WalletKnsMediaUploadJournalDatabaseSchemaVersion = 1

@SensitiveAndroidWallet
internal fun validateCanonicalUuid(value: String) {
    if (!value.isCanonicalUuid()) {
        journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
    }
}

@SensitiveAndroidWallet
internal fun validateProviderOrigin(value: String) {
    if (!value.isCanonicalProviderOrigin()) {
        journalFail(WalletKnsMediaUploadJournalFailure.InvalidInput)
    }
}

// Accepts only an origin that the endpoint parser reproduces unchanged.
@SensitiveAndroidWallet
internal fun String.isCanonicalProviderOrigin(): Boolean {
    // Any parse failure or missing host returns false; the parsed host is then the only host
    // allowed when building the endpoint.
    val host = runCatching { URI(this).host }.getOrNull() ?: return false
    val endpoint = runCatching {
        WalletKnsImageProviderEndpoint.create(this, listOf(host))
    }.getOrNull() ?: return false
    return endpoint.origin == this
}

@SensitiveAndroidWallet
internal fun String.isCanonicalUuid(): Boolean = runCatching {
    // UUID.fromString accepts loose forms such as "1-2-3-4-5", but that renders as
    // "00000001-0002-0003-0004-000000000005", so the comparison rejects it, and it rejects
    // uppercase input as well.
    UUID.fromString(this).toString().lowercase(Locale.US) == this
}.getOrDefault(false)

@SensitiveAndroidWallet
internal fun String.isImmutableHttpsUrl(): Boolean {
    // Rejects surrounding whitespace and anything over 2,048 UTF-8 bytes.
    if (this != trim() || toByteArray(Charsets.UTF_8).size > 2_048) return false
    val uri = runCatching { URI(this) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    // Credentials, fragments and queries are all rejected.
    if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null || uri.rawQuery != null) return false
    // A port of -1 means none was given; the only explicit port accepted is 443.
    if (uri.port != -1 && uri.port != 443) return false
    val path = uri.rawPath ?: return false
    return path.isNotEmpty() && path != "/"
}

@SensitiveAndroidWallet
internal fun journalFail(
    failure: WalletKnsMediaUploadJournalFailure,
): Nothing = throw WalletKnsMediaUploadJournalException(failure)
