/*
 * Lists the two backup protection modes, Device and Portable.
 */
package com.alnemex.android.ui.wallet

internal enum class BackupProtectionMode {
    Device,
    Portable
}
