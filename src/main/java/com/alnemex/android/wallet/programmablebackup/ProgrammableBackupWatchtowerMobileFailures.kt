/*
 * Two failure enums, each paired with an exception that carries its code, and helpers that throw
 * these exceptions. Contract failures are IllegalArgumentException and may keep a cause; client
 * failures are IllegalStateException without one. The helpers return Nothing, so callers can use
 * them after ?: or in a when branch and the compiler treats the code after them as unreachable.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchtowerMobileContractFailure {
    INVALID_REQUEST,
    INVALID_RESPONSE,
}

/**
 * The message embeds the enum name, for example "Programmable backup watchtower mobile contract
 * rejected: INVALID_RESPONSE".
 */
class ProgrammableBackupWatchtowerMobileContractException(
    val failure: ProgrammableBackupWatchtowerMobileContractFailure,
    cause: Throwable? = null,
) : IllegalArgumentException("Programmable backup watchtower mobile contract rejected: $failure", cause)

enum class ProgrammableBackupWatchtowerMobileClientFailure {
    INVALID_CONFIGURATION,
    RESPONSE_TOO_LARGE,
}

class ProgrammableBackupWatchtowerMobileClientException(
    val failure: ProgrammableBackupWatchtowerMobileClientFailure,
) : IllegalStateException("Programmable backup watchtower mobile client failed: $failure")

/**
 * The cause defaults to null, so a call with only a code still throws.
 */
internal fun mobileContractFailure(
    failure: ProgrammableBackupWatchtowerMobileContractFailure,
    cause: Throwable? = null,
): Nothing = throw ProgrammableBackupWatchtowerMobileContractException(failure, cause)

internal fun mobileClientFailure(failure: ProgrammableBackupWatchtowerMobileClientFailure): Nothing =
    throw ProgrammableBackupWatchtowerMobileClientException(failure)

/**
 * The same throwing pattern, applied to the registration service's failure code.
 */
internal fun serviceFailure(failure: ProgrammableBackupWatchRegistrationServiceFailure): Nothing =
    throw ProgrammableBackupWatchRegistrationServiceException(failure)
