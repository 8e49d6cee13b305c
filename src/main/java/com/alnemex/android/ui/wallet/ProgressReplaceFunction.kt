/*
 * Hook that receives a whole progress map keyed by String.
 */
package com.alnemex.android.ui.wallet

internal fun interface ProgressReplaceFunction {
    operator fun invoke(progress: Map<String, ChatUploadProgressModel>)
}
