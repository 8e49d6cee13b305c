/*
 * Return-URL outcome: absent, allowed with the trimmed URL, or rejected with the raw input.
 */
package com.alnemex.android.auth

internal sealed interface AuthReturnDecision {
    object None : AuthReturnDecision

    data class Allowed(val url: String) : AuthReturnDecision

    data class Rejected(val raw: String?) : AuthReturnDecision
}
