/*
 * Hook that returns the current progress map keyed by String.
 */
package com.alnemex.android.ui.wallet

internal fun interface ProgressSnapshotFunction {
    operator fun invoke(): Map<String, ChatUploadProgressModel>
}
