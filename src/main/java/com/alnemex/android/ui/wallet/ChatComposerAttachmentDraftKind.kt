/*
 * Attachment kinds for composer drafts; only Image and Pdf allow editing.
 */
package com.alnemex.android.ui.wallet

enum class ChatComposerAttachmentDraftKind { Image, Video, Pdf, Audio, File }
