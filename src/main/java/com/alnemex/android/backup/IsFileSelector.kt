/*
 * A predicate that returns File.isFile: true for an existing regular file and false for a
 * directory.
 */
package com.alnemex.android.backup

import java.io.File

private val isFileSelector: (File) -> Boolean = File::isFile
