/*
 * Opens an encrypted recovery envelope for a planned invite intent and returns one result value
 * instead of throwing. The outer wire is parsed strictly and its alias checked. The ciphertext is
 * decoded from base64url and decrypted by the wallet primitive. The plaintext must equal the
 * intent's wrapper bytes before the wrapper validator checks it against the inner wire. The claim
 * gate and wallet guard are read again after decryption and after validation. A change to either
 * during the call therefore gives GateOff or GuardRejected rather than Opened.
 */
package com.alnemex.android.growth

import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaResult.GateOff
import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaResult.GuardRejected
import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaResult.Opened
import com.alnemex.android.wallet.ActiveWalletGuardAuthority
import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3KasiaRecoveryOpener(
    private val gates: DirectInviteRecoveryV3EffectiveGateProvider,
    private val authority: ActiveWalletGuardAuthority,
    private val primitive: DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive,
) {
    fun open(
        expectedHandle: ActiveWalletGuardHandle,
        intent: DirectInviteRecoveryV3KasiaOpenIntent,
    ): DirectInviteRecoveryV3KasiaResult {
        // The gate is checked first, so nothing is parsed or decrypted while claiming is off.
        if (!gates.current().canClaim) return GateOff
        // All three conditions must hold before any decoding: the intent came from the planner,
        // its authority matches the expected handle, and the wallet's current handle is still that
        // same handle.
        if (!intent.isPlannerProduced() || !intent.authority.matches(expectedHandle) ||
            authority.currentHandle() != expectedHandle
        ) return GuardRejected
        // A null from the strict parser means the envelope is malformed, and that is reported as a
        // cryptographic failure rather than as an alias problem.
        val wire = strictOuterEnvelope(intent.exactOuterWire().exactBytes()) ?: return kasiaTerminal(
            DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed,
        )
        // Both checks apply. The alias must equal the intent's expected alias exactly and also fit
        // the full pattern, so a lone five-character "crin_" prefix or uppercase hex is rejected
        // even if the intent expects it.
        if (wire.alias != intent.expectedFullAlias || !FULL_DIRECT_ALIAS.matches(wire.alias)) {
            return kasiaTerminal(DirectInviteRecoveryV3SecurityReason.RouteAliasMismatch)
        }
        val ciphertext = decodeCanonicalBase64Url(wire.ciphertext) ?: return kasiaTerminal(
            DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed,
        )
        // Any failure thrown by the wallet primitive is treated as a cryptographic validation failure.
        val opened = runCatching {
            primitive.decryptUtf8Hex(
                expectedHandle,
                intent,
                ciphertext.lowercaseHex(),
            )
        }.getOrNull() ?: return kasiaTerminal(
            DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed,
        )
        // Only the primitive's Opened outcome leads on to validation. Its other outcomes map
        // directly to this class's results.
        return when (opened) {
            is DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.Opened -> {
                val plaintext = opened.plaintext
                // The gate and guard are read again here so that a change made while decryption
                // ran still blocks the result.
                if (!gates.current().canClaim) {
                    GateOff
                } else if (authority.currentHandle() != expectedHandle ||
                    !intent.authority.matches(expectedHandle)
                ) {
                    GuardRejected
                } else {
                    val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
                    // The decrypted text must be byte-for-byte identical to the intent's wrapper
                    // wire, so any re-encoding or extra whitespace counts as a failure.
                    if (!plaintextBytes.contentEquals(intent.exactWrapperWire().exactBytes())) {
                        kasiaTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
                    } else when (
                        val result = DirectInviteRecoveryV3PlaintextWrapperValidator.validateExact(
                            plaintextBytes,
                            intent.exactInnerWire(),
                        )
                    ) {
                        is DirectInviteRecoveryV3WrapperValidationResult.Verified ->
                            if (!gates.current().canClaim) {
                                // The third read of the gate and guard follows validation, so
                                // Opened is returned only if both still allow it at the very end.
                                GateOff
                            } else if (authority.currentHandle() != expectedHandle ||
                                !intent.authority.matches(expectedHandle)
                            ) {
                                GuardRejected
                            } else {
                                Opened(result.exactWrapperWire, result.exactInnerPayload)
                            }

                        is DirectInviteRecoveryV3WrapperValidationResult.SecurityTerminalRequired ->
                            kasiaTerminal(result.reason)
                    }
                }
            }

            DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GateOff -> GateOff
            DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.GuardRejected -> GuardRejected
            // The primitive's terminal carries no reason, so it is always reported as
            // CryptographicValidationFailed.
            DirectInviteRecoveryV3WalletOwnedKasiaOpenResult.SecurityTerminalRequired ->
                kasiaTerminal(DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed)
        }
    }

    private fun kasiaTerminal(
        reason: DirectInviteRecoveryV3SecurityReason,
    ): DirectInviteRecoveryV3KasiaResult.SecurityTerminalRequired =
        DirectInviteRecoveryV3KasiaResult.SecurityTerminalRequired(reason)

    private companion object {
        // This pattern matches "crin_" followed by exactly 16 lowercase hex characters and the
        // suffix "__kbs1", anchored at both ends.
        val FULL_DIRECT_ALIAS = Regex("^crin_[0-9a-f]{16}__kbs1$")
    }
}
