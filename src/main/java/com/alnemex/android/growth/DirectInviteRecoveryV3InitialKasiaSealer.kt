/*
 * Seals a validated plaintext wrapper into an in-memory outer wire. Before encrypting, it checks
 * the claim gate, size limits, the wallet guard handle, the alias format and the wrapper
 * structure. It then encrypts through the primitive, cross-checks the hex and Base64 forms of the
 * ciphertext, and builds a text payload wrapped in UnpersistedOuterWire. The gate and the guard
 * handle are re-read at each stage, so a change mid-call yields GateOff or GuardRejected and
 * discards any work done. Only data faults and crypto faults yield SecurityTerminalRequired.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardAuthority
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * The primitive defaults to the native object, but any implementation of the interface can be
 * passed in.
 */
class DirectInviteRecoveryV3InitialKasiaSealer(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val authority: ActiveWalletGuardAuthority,
    private val primitive: DirectInviteRecoveryV3InitialKasiaSealPrimitive =
        NativeDirectInviteRecoveryV3InitialKasiaSealPrimitive,
) {
    /**
     * Returns the first failing check in a fixed order, so one input can report different outcomes
     * depending on gate and guard state.
     */
    fun seal(
        expectedHandle: ActiveWalletGuardHandle,
        recipientPublicKeyHex: String,
        expectedFullAlias: String,
        exactPlaintextWrapper: ByteArray,
        expectedInnerPayload: ByteArray,
    ): DirectInviteRecoveryV3InitialKasiaSealResult {
        // The gate is checked before any size or content checks, so a closed gate reports GateOff
        // even for oversized input.
        if (!gates.current().canClaim) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GateOff
        }

        // Exceeding either byte limit yields WrapperTooLarge before any copying or validation
        // happens.
        if (
            exactPlaintextWrapper.size > 43781 ||
            expectedInnerPayload.size > 32768
        ) {
            return sealTerminal(DirectInviteRecoveryV3SecurityReason.WrapperTooLarge)
        }

        // Working on copies means the caller cannot alter the bytes between validation and
        // encryption.
        val wrapperBytes = exactPlaintextWrapper.copyOf()
        val innerPayloadBytes = expectedInnerPayload.copyOf()
        val expectedInner = DirectInviteRecoveryV3ExactWire(innerPayloadBytes)
        // The handles are compared with equals; a mismatch is GuardRejected, not a terminal
        // reason.
        if (authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GuardRejected
        }

        // For example, crin_0123456789abcdef__kbs1 passes, while uppercase hex or fifteen hex
        // digits fail with RouteAliasMismatch.
        if (!FULL_DIRECT_ALIAS.matches(expectedFullAlias)) {
            return sealTerminal(DirectInviteRecoveryV3SecurityReason.RouteAliasMismatch)
        }
        val wrapper = DirectInviteRecoveryV3PlaintextWrapperValidator.validateExact(
            exactWrapperBytes = wrapperBytes,
            expectedInnerPayload = expectedInner,
        )
        // Strict decoding returns null on malformed UTF-8, which maps to WrapperInvalid; a
        // validator rejection passes its own reason through.
        val wrapperText = when (wrapper) {
            is DirectInviteRecoveryV3WrapperValidationResult.Verified -> strictUtf8(wrapperBytes)
                ?: return sealTerminal(DirectInviteRecoveryV3SecurityReason.WrapperInvalid)
            is DirectInviteRecoveryV3WrapperValidationResult.SecurityTerminalRequired ->
                return sealTerminal(wrapper.reason)
        }

        // Re-check gate and wallet guard immediately before the primitive call.
        if (!gates.current().canClaim) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GateOff
        }
        if (authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GuardRejected
        }

        // runCatching catches any Throwable from the primitive, and each one maps to
        // CryptographicValidationFailed.
        val encrypted = runCatching {
            primitive.encryptUtf8(recipientPublicKeyHex, wrapperText)
        }.getOrElse {
            return sealTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
        }

        // This check runs after encryption, so a gate or guard change during the primitive call
        // throws away the fresh ciphertext.
        if (!gates.current().canClaim) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GateOff
        }
        if (authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GuardRejected
        }
        // The string lengths are bounded before decoding so that oversized output is never
        // decoded.
        if (
            encrypted.encryptedHex.length > MAXIMUM_ENCRYPTED_HEX_CHARACTERS ||
            encrypted.encryptedBase64.length > MAXIMUM_ENCRYPTED_BASE64_CHARACTERS
        ) {
            return sealTerminal(DirectInviteRecoveryV3SecurityReason.PayloadTooLarge)
        }

        // Each decoder returns null on malformed input. For example, hex 010203 and Base64 AQID
        // both decode to bytes 1, 2, 3 and pass the equality check below.
        val encryptedHexBytes = decodeLowercaseHex(encrypted.encryptedHex)
            ?: return sealTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
        val encryptedBase64Bytes = decodeCanonicalStandardBase64(encrypted.encryptedBase64)
            ?: return sealTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
        if (encryptedHexBytes.contentEquals(encryptedBase64Bytes).not()) {
            return sealTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
        }

        // The hex-decoded bytes are re-encoded as unpadded URL-safe Base64, so bytes 1, 2, 3 give
        // ciph_msg:1:comm:<alias>:AQID.
        val payload = "ciph_msg:1:comm:" +
            "$expectedFullAlias:${Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedHexBytes)}"
        val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)
        // The limit applies to UTF-8 bytes, not characters.
        if (payloadBytes.size > 131072) {
            return sealTerminal(DirectInviteRecoveryV3SecurityReason.PayloadTooLarge)
        }

        // Final same-owner guard immediately before creating the canonical outer
        // representation. This is an in-memory handoff only; no send or publish occurs.
        if (!gates.current().canClaim) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GateOff
        }
        if (authority.currentHandle() != expectedHandle) {
            return DirectInviteRecoveryV3InitialKasiaSealResult.GuardRejected
        }
        // This passes the seal provenance constant, which satisfies the identity require in
        // createForInitialSealer.
        val outer = UnpersistedOuterWire.createForInitialSealer(
            exactBytes = payloadBytes,
            provenance = DIRECT_INVITE_D5_INITIAL_SEAL_PROVENANCE,
        )
        return DirectInviteRecoveryV3InitialKasiaSealResult.Unpersisted(outer)
    }

    private fun sealTerminal(
        reason: DirectInviteRecoveryV3SecurityReason,
    ): DirectInviteRecoveryV3InitialKasiaSealResult.SecurityTerminalRequired =
        DirectInviteRecoveryV3InitialKasiaSealResult.SecurityTerminalRequired(reason)

    /**
     * The private constructor means instances only come from createForInitialSealer, and each
     * keeps its own copy of the bytes.
     */
    class UnpersistedOuterWire private constructor(exactBytes: ByteArray) {
        private val frozen = exactBytes.copyOf()

        // Each call returns a fresh copy, so callers cannot change the frozen bytes.
        fun copyForD3Persistence(): ByteArray = frozen.copyOf()

        companion object {
            internal fun createForInitialSealer(
                exactBytes: ByteArray,
                provenance: Any,
            ): UnpersistedOuterWire {
                // require throws IllegalArgumentException for any other object, even one that is
                // equal to the constant.
                require(provenance === DIRECT_INVITE_D5_INITIAL_SEAL_PROVENANCE)
                return UnpersistedOuterWire(exactBytes)
            }
        }
    }

    private companion object {
        const val MAXIMUM_ENCRYPTED_HEX_CHARACTERS = 2097184
        const val MAXIMUM_ENCRYPTED_BASE64_CHARACTERS = 1398124
        val FULL_DIRECT_ALIAS = Regex("^crin_[0-9a-f]{16}__kbs1$")
    }
}
