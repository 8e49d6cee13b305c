package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/** Only media payloads (image, video, audio, file) can be saved to the device. */
internal fun isSaveableChatAttachment(payload: ParsedAlneMexChatPayload): Boolean = payload.isMedia
