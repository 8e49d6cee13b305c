/*
 * Groups files to share with the action and MIME type to use.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal data class PaymentExportShareProjection(
    val files: List<File>,
    val action: String,
    val mimeType: String,
)
