/*
 * Enumerates root content retention options; KeepMounted is the only value.
 */
package com.alnemex.android.security

internal enum class AlneMexRootContentRetention {
    KeepMounted,
}
