/*
 * Asks the controller's media client, with the application context, for a local file matching one
 * parsed chat payload; a null result passes straight through.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File

internal class CachedRelayFileLookup(
    private val controller: ChatAttachmentController,
    private val payload: ParsedAlneMexChatPayload
) {
    operator fun invoke(): File? {
        return controller.mediaClient.existingLocalAttachmentFile(controller.context.applicationContext, payload)
    }
}
