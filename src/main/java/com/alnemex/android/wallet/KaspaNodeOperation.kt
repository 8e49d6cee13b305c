/*
 * Lists the three node operations, visible only inside the module.
 */
package com.alnemex.android.wallet

internal enum class KaspaNodeOperation {
    GetUtxos,
    GetInfo,
    SubmitTransaction,
}
