/*
 * Marker object whose identity proves a completion receipt came from issue.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsMediaChainCompletionReceiptIssuanceSeal
