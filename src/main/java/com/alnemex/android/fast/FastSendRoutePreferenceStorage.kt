/*
 * Key-value backend for route preferences, whose writeStrings takes several keys in one call.
 */
package com.alnemex.android.fast

internal interface FastSendRoutePreferenceStorage {
    fun readString(key: String): String?
    fun writeStrings(values: Map<String, String>)
    fun remove(key: String)
}
