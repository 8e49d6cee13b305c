/*
 * Either nothing was read or bytes were; Present copies on input and output, so its content stays
 * fixed.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3RawRead {
    data object Absent : DirectInviteRecoveryV3RawRead

    class Present(bytes: ByteArray) : DirectInviteRecoveryV3RawRead {
        private val frozenBytes = bytes.copyOf()

        fun bytes(): ByteArray = frozenBytes.copyOf()
    }
}
