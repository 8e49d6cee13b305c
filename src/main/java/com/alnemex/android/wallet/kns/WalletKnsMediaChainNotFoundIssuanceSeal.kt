package com.alnemex.android.wallet.kns

/** Singleton seal that gates issuance of absence proofs; not a cryptographic token. */
internal object WalletKnsMediaChainNotFoundIssuanceSeal
