package com.alnemex.android.wallet.kns

/** True for a 64-character lowercase hex transaction id. */
internal fun isCanonicalMediaChainTransactionId(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
