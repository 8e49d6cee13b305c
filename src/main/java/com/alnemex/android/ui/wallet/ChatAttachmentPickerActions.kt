/*
 * Groups the four picker launch callbacks into one value.
 */
package com.alnemex.android.ui.wallet

data class ChatAttachmentPickerActions(
    val pickImage: () -> Unit,
    val pickVideo: () -> Unit,
    val pickFile: () -> Unit,
    val pickDeviceMedia: () -> Unit,
)
