/*
 * Pairs a value with a private copy of its exact response bytes, which it hands out only as
 * copies; authentication is a reference check of provenance.
 */
package com.alnemex.android.growth

class DirectInviteExactAuthenticatedResponse<out T> internal constructor(
    exactResponseBytes: ByteArray,
    val value: T,
    private val provenance: Any,
) {
    private val responseBytes = exactResponseBytes.copyOf()

    fun exactResponseBytes(): ByteArray = responseBytes.copyOf()

    val isClientAuthenticated: Boolean
        get() = provenance === DIRECT_INVITE_EXACT_AUTHENTICATED_RESPONSE_PROVENANCE
}
