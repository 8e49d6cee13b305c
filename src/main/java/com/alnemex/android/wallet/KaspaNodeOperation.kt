package com.alnemex.android.wallet

/**
 * Private, so only this file can use these operation names.
 */
private enum class KaspaNodeOperation {
    GetUtxos,
    GetInfo,
    SubmitTransaction,
}
