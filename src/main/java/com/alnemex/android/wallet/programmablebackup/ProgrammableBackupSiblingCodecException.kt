/*
 * Carries which codec failure caused a rejection, naming it in the message, with an optional
 * cause.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupSiblingCodecException(
    val failure: ProgrammableBackupSiblingCodecFailure,
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup sibling rejected: ${failure.name}", cause)
