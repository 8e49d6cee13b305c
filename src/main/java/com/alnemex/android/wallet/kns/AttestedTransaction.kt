/*
 * Bundles a transaction's inputs, signature scripts, outputs, sompi totals, fee and hex ID.
 */
package com.alnemex.android.wallet.kns

internal data class AttestedTransaction(
    val inputs: List<Outpoint>,
    val signatureScriptHexes: List<String>,
    val outputs: List<TransactionOutput>,
    val totalInputSompi: Long,
    val feeSompi: Long,
    val outputAmountSompi: Long,
    val transactionIdHex: String,
)
