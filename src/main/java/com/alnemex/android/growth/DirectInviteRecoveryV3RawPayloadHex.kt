package com.alnemex.android.growth

/**
 * Decodes the raw upstream payload projection into an exact-wire candidate.
 *
 * Only a non-empty, even-length, canonical-lowercase-hex string becomes an exact-wire candidate. Anything else is
 * represented by an exact-wire absence (a null candidate).
 */
internal object DirectInviteRecoveryV3RawPayloadHex {
    fun decode(value: String): DirectInviteRecoveryV3ExactWire? {
        if (value.isEmpty() || value.length % 2 != 0) {
            return null
        }
        for (character in value) {
            // Uppercase digits are rejected, so "AB" yields null while "ab" decodes.
            val canonical = character in '0'..'9' || character in 'a'..'f'
            if (!canonical) {
                return null
            }
        }
        val bytes = ByteArray(value.length / 2)
        for (index in bytes.indices) {
            val high = value[index * 2].hexNibble()
            val low = value[index * 2 + 1].hexNibble()
            // Two characters make one byte: with high 15 and low 15 the value 255 is stored as the
            // signed byte -1.
            bytes[index] = ((high shl 4) or low).toByte()
        }
        return DirectInviteRecoveryV3ExactWire(bytes)
    }
}
