/*
 * Declares a private String extension that is true for any non-empty string.
 */
package com.alnemex.android.fast

/**
 * Whitespace-only strings also return true.
 */
private fun String.isNotEmptyId(): Boolean = isNotEmpty()
