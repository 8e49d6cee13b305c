package com.alnemex.android.growth

/**
 * Holds a private copy of the exact receipt verification response bytes; callers only ever get copies.
 */
class DirectInviteExactReceiptVerification internal constructor(
    exactResponseBytes: ByteArray,
    val observedOnlineAtMillis: Long,
    private val provenance: Any,
) {
    private val responseBytes = exactResponseBytes.copyOf()

    fun exactResponseBytes(): ByteArray = responseBytes.copyOf()

    /**
     * Compared by identity, so an equal but different object never counts as authenticated.
     */
    val isClientAuthenticated: Boolean
        get() = provenance === DIRECT_INVITE_EXACT_RECEIPT_CLIENT_PROVENANCE
}
