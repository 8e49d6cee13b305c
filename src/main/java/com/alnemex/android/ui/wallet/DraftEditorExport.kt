package com.alnemex.android.ui.wallet

import java.io.File

/**
 * Private to this file; pairs an output file with its MIME type.
 */
private data class DraftEditorExport(
    val file: File,
    val mimeType: String,
)
