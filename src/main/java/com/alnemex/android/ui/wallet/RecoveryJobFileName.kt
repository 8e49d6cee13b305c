/*
 * Function value mapping a file to its bare name, without parent directories.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal object RecoveryJobFileName : (File) -> String {
    override fun invoke(file: File): String = file.name
}
