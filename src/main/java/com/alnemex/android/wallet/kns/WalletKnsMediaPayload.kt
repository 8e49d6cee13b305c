/*
 * Pairs JPEG bytes with a descriptor of their kind, owner, size, dimensions and SHA-256. create
 * measures the bytes and builds the descriptor from what it finds; validate later re-checks the
 * descriptor and that the bytes still match it. Both store and compare the hash as lowercase hex
 * from sha256Hex.
 */
package com.alnemex.android.wallet.kns

import java.security.MessageDigest

class WalletKnsMediaPayload(
    val descriptor: WalletKnsMediaDescriptor,
    val imageBytes: ByteArray
) {
    /**
     * Runs the descriptor's own validation at nowMillis, then requires the bytes' length, JPEG
     * dimensions and hash to equal the descriptor; returns this so calls can chain.
     */
    fun validate(nowMillis: Long): WalletKnsMediaPayload {
        descriptor.validate(nowMillis)
        if (imageBytes.size != descriptor.byteCount) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        val output = WalletKnsJpegInspector.inspect(imageBytes)
        if (output.width != descriptor.width ||
            output.height != descriptor.height ||
            sha256Hex(imageBytes) != descriptor.mediaSha256
        ) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        return this
    }

    companion object {
        /**
         * Written into every descriptor that create builds.
         */
        const val MimeType = "image/jpeg"
        const val MaximumByteCount = 2 * 1024 * 1024

        /**
         * Size, width, height and hash come from the bytes rather than the caller, and route and
         * identity sequence come from the resolved owner, so the descriptor describes exactly what
         * is stored.
         */
        fun create(
            imageBytes: ByteArray,
            kind: WalletKnsMediaKind,
            assetId: String,
            owner: WalletKnsResolvedOwner,
            requestId: String,
            nonce: String,
            replacesMediaSha256: String? = null,
            createdAtMillis: Long,
            expiresAtMillis: Long
        ): WalletKnsMediaPayload {
            if (imageBytes.isEmpty()) failMedia(WalletKnsMediaFailure.InvalidImage)
            if (imageBytes.size > kind.maximumByteCount) failMedia(WalletKnsMediaFailure.MediaTooLarge)
            val output = WalletKnsJpegInspector.inspect(imageBytes)
            val descriptor = WalletKnsMediaDescriptor(
                kind = kind,
                assetId = assetId,
                requestId = requestId,
                mimeType = MimeType,
                byteCount = imageBytes.size,
                width = output.width,
                height = output.height,
                mediaSha256 = sha256Hex(imageBytes),
                replacesMediaSha256 = replacesMediaSha256,
                ownerRoute = owner.binding.route,
                identitySequence = owner.identitySequence,
                nonce = nonce,
                createdAtMillis = createdAtMillis,
                expiresAtMillis = expiresAtMillis
            )
            // Stores a copy, so later changes to the caller's array do not alter the payload.
            return WalletKnsMediaPayload(descriptor, imageBytes.copyOf())
        }

        /**
         * Masking with 0xff stops negative bytes from sign-extending: byte -1 formats as ff, and
         * the digest yields 64 hex characters.
         */
        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
