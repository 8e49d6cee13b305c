package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File

/**
 * A null appContext throws NullPointerException here instead of returning null.
 */
private fun savedGroupAttachmentUri(appContext: Context?, file: File, payload: ParsedAlneMexChatPayload): Uri? =
    saveGroupAttachmentFileToMediaStore(appContext!!, file, payload)
