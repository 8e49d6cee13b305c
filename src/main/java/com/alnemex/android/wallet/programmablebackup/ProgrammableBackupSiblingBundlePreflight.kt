/*
 * Plain, non-fun interface whose one method receives canonical bundle bytes and returns nothing.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupSiblingBundlePreflight {
    fun preflight(canonicalBundle: ByteArray)
}
