/*
 * An IllegalStateException with a fixed payload codec failure message and an optional cause.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupMaterialPayloadCodecException(
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup payload codec failed", cause)
