/*
 * Predicate that accepts a path only if it exists and is a regular file.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal object RootSpoolFileCheck : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
