/*
 * New wallet's summary returned together with its mnemonic phrase.
 */
package com.alnemex.android.wallet

data class CreatedWallet(
    val summary: WalletSummary,
    val mnemonic: String,
)
