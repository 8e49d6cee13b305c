package com.alnemex.android.wallet.kns

/** Singleton seal that gates issuance of reveal claims. */
internal object WalletKnsMediaChainRevealClaimIssuanceSeal
