/*
 * Throws a ProgrammableBackupLifecycleRestoreException wrapping the given failure; because it
 * returns Nothing, callers can use it wherever an expression value is expected.
 */
package com.alnemex.android.wallet.inactivity

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure

internal fun failProgrammableBackupRestore(
    failure: ProgrammableBackupLifecycleRestoreFailure,
): Nothing = throw ProgrammableBackupLifecycleRestoreException(failure)
