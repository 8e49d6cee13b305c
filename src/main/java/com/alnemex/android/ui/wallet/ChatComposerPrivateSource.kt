/*
 * Pairs a File with a content Uri so both travel as one value.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import java.io.File

data class ChatComposerPrivateSource(
    val file: File,
    val contentUri: Uri
)
