package com.alnemex.android.wallet.programmablebackup

/**
 * Always throws. The Nothing return type lets it end elvis chains.
 */
internal fun projectionFailure(failure: ProgrammableBackupWatchQueueProjectionFailure): Nothing =
    throw ProgrammableBackupWatchQueueProjectionException(failure)
