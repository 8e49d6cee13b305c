/*
 * Holds transaction bytes and transaction model bytes; as a plain class it compares by reference,
 * not array contents.
 */
package com.alnemex.android.wallet.send

class WalletSafeSendUnsignedAttestation(
    val transactionBytes: ByteArray,
    val transactionModelBytes: ByteArray,
)
