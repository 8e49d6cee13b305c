/*
 * Output format: file extension, MIME type and compression quality from 0 to 100.
 */
package com.alnemex.android.ui.wallet

internal data class DraftEditorImageExportPlan(
    val extension: String,
    val mimeType: String,
    val compressionQuality: Int,
)
