/*
 * Module-internal singleton whose identity acts as the seal for locally attested signing results.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsCommitRevealLocalAttestationSeal
