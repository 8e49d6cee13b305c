/*
 * Compares two nullable byte arrays. Two nulls match, and exactly one null never matches;
 * otherwise the arrays are compared element by element.
 */
package com.alnemex.android.wallet.programmablebackup

import java.util.Arrays

internal fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean = when {
    this == null && other == null -> true
    this != null && other != null -> Arrays.equals(this, other)
    else -> false
}
