/*
 * Binds a short-lived authorization to one media descriptor. The static checks compare it with the
 * descriptor's hash and time window, and the freshness checks also apply the current time.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaAuthorization(
    val authorizationId: String,
    val descriptorSha256: String,
    val authorizedAtMillis: Long,
    val expiresAtMillis: Long,
) {
    fun validateStatic(descriptor: WalletKnsMediaDescriptor): WalletKnsMediaAuthorization {
        descriptor.validateStatic()
        // The id must be a canonical UUID. The hash must be 64 lowercase hex characters equal to
        // the descriptor's hash. The window must start no earlier than the descriptor's creation,
        // last at most 60 seconds and end no later than the descriptor. For example, authorizedAt
        // 1_000 allows an expiry up to 61_000.
        val authorizationValid = authorizationId.isCanonicalMediaUuid() &&
            descriptorSha256.isLowerMediaHex(64) &&
            descriptorSha256 == descriptor.descriptorSha256() &&
            authorizedAtMillis >= descriptor.createdAtMillis &&
            expiresAtMillis > authorizedAtMillis &&
            expiresAtMillis - authorizedAtMillis <= 60_000L &&
            expiresAtMillis <= descriptor.expiresAtMillis
        if (!authorizationValid) {
            failMedia(WalletKnsMediaFailure.AuthorizationMismatch)
        }
        return this
    }

    fun validateFreshness(
        descriptor: WalletKnsMediaDescriptor,
        nowMillis: Long,
    ): WalletKnsMediaAuthorization {
        descriptor.validateFreshness(nowMillis)
        validateStatic(descriptor)
        // The window is half-open: an authorization is valid from authorizedAtMillis up to, but
        // not including, expiresAtMillis.
        if (nowMillis < authorizedAtMillis || nowMillis >= expiresAtMillis) {
            failMedia(WalletKnsMediaFailure.AuthorizationMismatch)
        }
        return this
    }
}
