/*
 * File-private singleton; no code outside this file can reference it.
 */
package com.alnemex.android.wallet.kns

private object WalletKnsCommitRevealTrustedTestSeal
