/*
 * Object whose identity alone marks a reservation as properly issued.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsPersistedMediaChainReservationIssuanceSeal
