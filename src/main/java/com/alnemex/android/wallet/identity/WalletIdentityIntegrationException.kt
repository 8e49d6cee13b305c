package com.alnemex.android.wallet.identity

/**
 * Exception carrying a [WalletIdentityIntegrationFailure]; its message is the
 * failure's wire value.
 */
public class WalletIdentityIntegrationException(
    public val failure: WalletIdentityIntegrationFailure,
) : IllegalStateException(failure.wireValue)
