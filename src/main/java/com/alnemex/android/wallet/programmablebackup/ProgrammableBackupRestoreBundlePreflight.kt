/*
 * Maps canonical bundle bytes to a native bundle; a lambda can implement it.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreBundlePreflight {
    fun preflight(canonicalBundle: ByteArray): ProgrammableBackupMaterialNativeBundle
}
