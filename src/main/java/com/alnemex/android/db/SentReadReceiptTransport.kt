/*
 * Read receipt transports; only Terminal has a null storage suffix.
 */
package com.alnemex.android.db

enum class SentReadReceiptTransport(
    val storageSuffix: String?,
) {
    Terminal(null),
    DirectPush("direct"),
    OnChain("chain"),
}
