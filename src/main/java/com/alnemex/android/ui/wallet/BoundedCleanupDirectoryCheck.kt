/*
 * Predicate that accepts a path only if it exists and is a directory.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal object BoundedCleanupDirectoryCheck : (File) -> Boolean {
    override fun invoke(directory: File): Boolean = directory.isDirectory
}
