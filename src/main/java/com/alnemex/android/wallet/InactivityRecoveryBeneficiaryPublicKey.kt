/*
 * Validates a 64-character lowercase hex string as the x-coordinate of a point on the curve and
 * wraps it. Parse is the only way to build a key, so every instance has passed these checks.
 * Equality, hashing and toString use the hex text alone.
 */
package com.alnemex.android.wallet

import java.math.BigInteger

class InactivityRecoveryBeneficiaryPublicKey private constructor(val hex: String) {
    companion object {
        fun parse(hex: String): InactivityRecoveryBeneficiaryPublicKey {
            require(hex.length == 64)
            hex.forEach { character ->
                require(character in '0'..'9' || character in 'a'..'f')
            }
            val fieldElement = BigInteger(hex, 16)
            // Zero and values at or above the modulus are rejected, so the value is a nonzero
            // field element.
            require(fieldElement.signum() > 0)
            require(fieldElement < FIELD_MODULUS)

            // The x-coordinate must lie on y^2 = x^3 + 7, i.e. the right side must be a square.
            val right = fieldElement.modPow(BigInteger.valueOf(3L), FIELD_MODULUS)
                .add(CURVE_B)
                .mod(FIELD_MODULUS)
            val root = right.modPow(SQUARE_ROOT_EXPONENT, FIELD_MODULUS)
            // Squaring the candidate root back and comparing rejects any x whose right side has no
            // square root.
            require(root.multiply(root).mod(FIELD_MODULUS) == right)
            return InactivityRecoveryBeneficiaryPublicKey(hex)
        }

        private const val FIELD_MODULUS_HEX =
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f"
        private val FIELD_MODULUS =
            BigInteger(FIELD_MODULUS_HEX, 16)
        private val SQUARE_ROOT_EXPONENT =
            FIELD_MODULUS.add(BigInteger.ONE).shiftRight(2)
        private val CURVE_B = BigInteger.valueOf(7L)
    }

    override fun equals(other: Any?): Boolean =
        other is InactivityRecoveryBeneficiaryPublicKey && other.hex == hex

    override fun hashCode(): Int = hex.hashCode()

    override fun toString(): String = hex
}
