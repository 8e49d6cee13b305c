/*
 * Reasons the codec can reject input; each is raised through siblingFailure and carried by the
 * exception.
 */
package com.alnemex.android.wallet.programmablebackup

internal enum class ProgrammableBackupSiblingCodecFailure {
    INVALID_KEY_MATERIAL,
    INVALID_PLAINTEXT,
    INVALID_CONTEXT,
    CONTEXT_MISMATCH,
    NATIVE_PREFLIGHT_REJECTED,
    INVALID_ENTROPY,
    INVALID_ENVELOPE,
    SIZE_LIMIT_EXCEEDED,
    AUTHENTICATION_FAILED,
    CRYPTOGRAPHIC_FAILURE,
}
