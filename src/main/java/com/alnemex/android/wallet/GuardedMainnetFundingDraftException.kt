/*
 * Argument exception that carries a draft failure and uses the failure's name as its message.
 */
package com.alnemex.android.wallet

internal class GuardedMainnetFundingDraftException(
    val failure: GuardedMainnetFundingDraftFailure,
) : IllegalArgumentException(failure.name)
