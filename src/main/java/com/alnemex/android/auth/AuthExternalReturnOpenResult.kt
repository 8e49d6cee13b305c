/*
 * Outcomes of an open attempt: a named package opened, a chooser shown, the URL rejected, or
 * nothing opened.
 */
package com.alnemex.android.auth

internal sealed interface AuthExternalReturnOpenResult {
    data class Opened(val browserPackage: String) : AuthExternalReturnOpenResult

    data object ChooserOpened : AuthExternalReturnOpenResult

    data object InvalidHttpsUrl : AuthExternalReturnOpenResult

    data object UnableToOpen : AuthExternalReturnOpenResult
}
