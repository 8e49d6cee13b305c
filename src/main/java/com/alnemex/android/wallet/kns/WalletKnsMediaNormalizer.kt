/*
 * Runs one normalization: bounds the source size, copies the bytes, plans target dimensions from
 * the codec's inspection, has the codec encode, and checks the result against the plan before
 * returning it.
 */
package com.alnemex.android.wallet.kns

internal class WalletKnsMediaNormalizer(
    private val codec: WalletKnsMediaCodec
) : WalletKnsMediaNormalizing {
    override fun normalize(
        sourceBytes: ByteArray,
        kind: WalletKnsMediaKind
    ): ByteArray {
        if (sourceBytes.isEmpty()) failMedia(WalletKnsMediaFailure.InvalidImage)
        if (sourceBytes.size > WalletKnsMediaNormalizationPolicy.MaximumSourceByteCount) {
            failMedia(WalletKnsMediaFailure.MediaTooLarge)
        }
        // Inspection and encoding both read this copy, so they see the same bytes even if the
        // caller's array changes meanwhile.
        val safeSource = sourceBytes.copyOf()
        val plan = WalletKnsMediaNormalizationPolicy.plan(
            sourceByteCount = safeSource.size,
            source = codec.inspect(safeSource),
            kind = kind
        )
        val normalized = codec.normalize(safeSource, plan)
        WalletKnsMediaNormalizationPolicy.validateOutput(normalized, plan)
        return normalized
    }
}
