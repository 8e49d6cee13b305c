/*
 * Accepts a bundle once native preflight returns; the report is discarded, so only an exception
 * from that call rejects it.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.core.NativeAlneMexCore

internal object NativeProgrammableBackupSiblingBundlePreflight :
    ProgrammableBackupSiblingBundlePreflight {

    override fun preflight(canonicalBundle: ByteArray) {
        NativeAlneMexCore.preflightProgrammableBackupV1(canonicalBundle)
    }
}
