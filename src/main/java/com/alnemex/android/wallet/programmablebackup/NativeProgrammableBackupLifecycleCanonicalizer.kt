/*
 * Delegates lifecycle canonicalization to the native core's V1 routine and returns its string
 * unchanged.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.core.NativeAlneMexCore

internal object NativeProgrammableBackupLifecycleCanonicalizer :
    ProgrammableBackupLifecycleCanonicalizer {
    override fun canonicalize(lifecycle: ByteArray): String =
        NativeAlneMexCore.canonicalizeProgrammableBackupLifecycleV1(lifecycle)
}
