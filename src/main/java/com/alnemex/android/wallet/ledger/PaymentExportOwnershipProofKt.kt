/*
 * Shared helpers: lowercase network names, a canonical UUID check, and throwing ownership
 * failures.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import java.util.Locale
import java.util.UUID

internal fun KaspaNetwork.persistedValue(): String = name.lowercase(Locale.ROOT)

/**
 * True only when the value parses as a UUID and equals its lowercase string form; parse errors
 * give false.
 */
internal fun isCanonicalRootId(value: String): Boolean = runCatching {
    UUID.fromString(value).toString().lowercase(Locale.US) == value
}.getOrDefault(false)

internal fun ownershipFail(code: PaymentExportOwnershipFailureCode): Nothing =
    throw PaymentExportOwnershipException(code)
