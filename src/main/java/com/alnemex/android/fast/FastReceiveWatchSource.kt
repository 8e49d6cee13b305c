/*
 * Each source maps to the wireValue written as an entry's source line.
 */
package com.alnemex.android.fast

internal enum class FastReceiveWatchSource(val wireValue: String) { Owner("legacy_owner_account_0"), Current("communication_current_account_2"), Grace("communication_grace_account_2") }
