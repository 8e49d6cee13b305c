/*
 * Declares a suspending message signer whose result may be null instead of a signature.
 */
package com.alnemex.android.auth

internal interface AlneMexAuthFlowSigner {
    suspend fun sign(message: String): String?
}
