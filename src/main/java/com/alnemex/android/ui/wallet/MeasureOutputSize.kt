/*
 * Returns the output file's size in bytes; File.length gives 0 when the file is missing.
 */
package com.alnemex.android.ui.wallet

import java.io.File

private suspend fun measureOutputSize(outputFile: File): Long = outputFile.length()
