/*
 * Queue payload that names a wallet root, contract and service, and carries seed JSON and optional
 * acknowledgement JSON as bytes. Encoding and decoding go through the payload codec.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchQueuePayload(
    val walletRootId: String,
    val contractId: String,
    val serviceId: String,
    canonicalSeedJson: ByteArray,
    canonicalAcknowledgementJson: ByteArray?,
) {
    /**
     * The arrays are copied on the way in and again by each accessor, so callers never share the
     * stored bytes.
     */
    private val seedValue = canonicalSeedJson.copyOf()
    private val acknowledgementValue = canonicalAcknowledgementJson?.copyOf()

    fun canonicalSeedJson(): ByteArray = seedValue.copyOf()
    fun canonicalAcknowledgementJson(): ByteArray? = acknowledgementValue?.copyOf()

    fun canonicalData(): ByteArray = ProgrammableBackupWatchQueuePayloadCodec.encode(this)

    companion object {
        fun decode(data: ByteArray): ProgrammableBackupWatchQueuePayload =
            ProgrammableBackupWatchQueuePayloadCodec.decode(data)
    }
}
