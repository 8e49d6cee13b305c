/*
 * Declares a suspending call that opens a return target and reports success.
 */
package com.alnemex.android.auth

internal interface AlneMexAuthFlowReturnOpener {
    suspend fun open(target: String, preferredPackage: String?): Boolean
}
