/*
 * Hands the caption captured from the draft at construction to one attachment only; after a
 * successful handoff, nextCaption returns null.
 */
package com.alnemex.android.ui.wallet

class ChatGalleryAttachmentCaptionBatch(composerDraft: String) {
  private val snapshot = ChatAttachmentCaptionSnapshot(composerDraft)
  private var consumed = false

  fun nextCaption(): String? = snapshot.caption.takeUnless { consumed }

  fun draftAfterHandoff(currentDraft: String, handedOff: Boolean): String {
    if (handedOff) consumed = true
    return snapshot.draftAfterHandoff(currentDraft, handedOff)
  }
}
