/*
 * Checks a v3 plaintext wrapper in stages: a size cap, a canonical decode, a payload size cap, and
 * an optional exact match against an expected inner payload. Every failure becomes
 * SecurityTerminalRequired with a specific reason, and success returns the copied wrapper bytes
 * and inner payload wrapped as exact wires.
 */
package com.alnemex.android.growth

/**
 * Validator for the outer v3 plaintext wrapper.
 *
 * [validateExact] additionally requires the inner payload bytes to match the expected payload.
 */
internal object DirectInviteRecoveryV3PlaintextWrapperValidator {
    /**
     * No expected payload is passed, so only structure and sizes are checked.
     */
    fun validateStructure(exactWrapperBytes: ByteArray): DirectInviteRecoveryV3WrapperValidationResult =
        validate(exactWrapperBytes, expectedInnerPayload = null)

    fun validateExact(
        exactWrapperBytes: ByteArray,
        expectedInnerPayload: DirectInviteRecoveryV3ExactWire
    ): DirectInviteRecoveryV3WrapperValidationResult =
        validate(exactWrapperBytes, expectedInnerPayload)

    private fun validate(
        exactWrapperBytes: ByteArray,
        expectedInnerPayload: DirectInviteRecoveryV3ExactWire?
    ): DirectInviteRecoveryV3WrapperValidationResult {
        // Oversized input is rejected before decoding; the same 43781 limit is passed to the
        // canonical decoder in hasWrongCanonicalContentType.
        if (exactWrapperBytes.size > 43781) {
            return wrapperTerminal(DirectInviteRecoveryV3SecurityReason.WrapperTooLarge)
        }
        // Validation works on a copy, so later changes to the caller's array cannot alter the
        // bytes returned in Verified.
        val wrapperBytes = exactWrapperBytes.copyOf()
        val wrapper = try {
            DirectInviteRecoveryV3ModelCodec.decodePlaintextWrapper(wrapperBytes)
        } catch (failure: DirectInviteRecoveryV3CodecException) {
            // The two codec size failures map to their own reasons; any other codec failure
            // becomes WrongContentType when the bytes still decode canonically with another
            // content_type, and WrapperInvalid otherwise.
            val reason = when (failure.failure) {
                DirectInviteRecoveryV3CodecFailure.InputTooLarge ->
                    DirectInviteRecoveryV3SecurityReason.WrapperTooLarge
                DirectInviteRecoveryV3CodecFailure.DecodedValueTooLarge ->
                    DirectInviteRecoveryV3SecurityReason.PayloadTooLarge
                else ->
                    if (hasWrongCanonicalContentType(wrapperBytes)) {
                        DirectInviteRecoveryV3SecurityReason.WrongContentType
                    } else {
                        DirectInviteRecoveryV3SecurityReason.WrapperInvalid
                    }
            }
            return wrapperTerminal(reason)
        }
        val payloadBytes = wrapper.payload()
        // A decoded payload above 32768 bytes is rejected even when the wrapper itself fit.
        if (payloadBytes.size > 32768) {
            return wrapperTerminal(DirectInviteRecoveryV3SecurityReason.PayloadTooLarge)
        }
        // Only validateExact supplies an expected payload; any byte difference is reported as a
        // cryptographic validation failure.
        if (expectedInnerPayload != null && !payloadBytes.contentEquals(expectedInnerPayload.exactBytes())) {
            return wrapperTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
        }
        return DirectInviteRecoveryV3WrapperValidationResult.Verified(
            exactWrapperWire = DirectInviteRecoveryV3ExactWire(wrapperBytes),
            exactInnerPayload = DirectInviteRecoveryV3ExactWire(payloadBytes)
        )
    }

    private fun wrapperTerminal(
        reason: DirectInviteRecoveryV3SecurityReason
    ): DirectInviteRecoveryV3WrapperValidationResult.SecurityTerminalRequired =
        DirectInviteRecoveryV3WrapperValidationResult.SecurityTerminalRequired(reason)

    /** True only if the bytes parse as a canonical wrapper whose content_type is not the expected one. */
    private fun hasWrongCanonicalContentType(bytes: ByteArray): Boolean {
        // Any exception while decoding or reading content_type yields false, so such input falls
        // back to WrapperInvalid.
        return runCatching {
            val actual = requireObject(
                DirectInviteRecoveryV3CanonicalJson.decodeCanonical(
                    bytes,
                    43781
                ),
                "plaintext wrapper"
            ).required("content_type").requireString("content_type")
            actual != "kasia/direct-invite-handoff-v1"
        }.getOrDefault(false)
    }
}
