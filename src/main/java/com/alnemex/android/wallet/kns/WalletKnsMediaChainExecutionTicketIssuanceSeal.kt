/*
 * Declares a module-internal singleton object that has no members or state.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsMediaChainExecutionTicketIssuanceSeal
