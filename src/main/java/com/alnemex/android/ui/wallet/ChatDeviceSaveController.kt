/*
 * Groups the callbacks that save one attachment or a list of gallery messages to the device.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

internal data class ChatDeviceSaveController(
    val saveAttachment: (ChatAttachmentOpenRequest) -> Unit,
    val saveGalleryAttachments: (List<MessageEntity>) -> Unit,
)
