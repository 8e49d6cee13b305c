package com.alnemex.android.wallet.programmablebackup

/** Seals and opens programmable backup payloads bound to additional authenticated data. */
interface ProgrammableBackupMaterialPayloadCodec {
    fun seal(
        plaintext: ByteArray,
        aad: ByteArray,
    ): ByteArray

    /**
     * The aad must match the one given to seal for the same payload.
     */
    fun open(
        sealedPayload: ByteArray,
        aad: ByteArray,
    ): ByteArray
}
