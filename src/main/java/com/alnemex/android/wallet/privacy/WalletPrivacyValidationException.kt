/*
 * Argument exception wrapping an engine failure, with the failure's enum name as its message.
 */
package com.alnemex.android.wallet.privacy

class WalletPrivacyValidationException(
    val failure: WalletPrivacyEngineFailure,
) : IllegalArgumentException(failure.name)
