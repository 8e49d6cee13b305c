/*
 * Builds the attachment-picking actions for a chat composer. Each action first captures the
 * current conversation, draft, wallet provenance and reply into a saveable selection state, hides
 * the keyboard, then launches a system picker. The picker result is paired with per-item
 * preparation hints and passed, together with the captured handoff, to the caller. The caller's
 * completion callback tells the selection state that the handoff was consumed. The selection state
 * is kept in saved instance state through its saver, so a result that arrives after recreation can
 * still find its handoff.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.WalletSummary
import java.net.URLConnection
import java.util.Locale

/**
 * Flattens the selection state to a list of strings for saved instance state and rebuilds it from
 * that list on restore.
 */
internal val chatAttachmentCaptionSelectionStateSaver =
    Saver<ChatAttachmentCaptionSelectionState, ArrayList<String>>(
        save = { state -> state.encodePendingHandoff() },
        restore = { stored -> ChatAttachmentCaptionSelectionState.restore(stored) },
    )

@Composable
fun rememberChatAttachmentPickerActions(
    conversation: ConversationEntity?,
    walletSummary: WalletSummary?,
    selectedReplySnapshot: () -> AlneMexReplyReferenceSnapshot?,
    messageDraft: String,
    onPickedAttachments: (
        ConversationEntity,
        List<Uri>,
        ChatAttachmentCaptionSnapshot,
        List<ChatAttachmentPreparationHint>,
        ChatWalletProvenance,
        AlneMexReplyReferenceSnapshot?,
        () -> Unit,
    ) -> Unit,
    onHideInputMethod: () -> Unit = {},
    onError: (String) -> Unit,
): ChatAttachmentPickerActions {
    val context = LocalContext.current
    val selectionState = rememberSaveable(saver = chatAttachmentCaptionSelectionStateSaver) {
        ChatAttachmentCaptionSelectionState()
    }
    // The launchers and returned actions are created once, so they read these holders to see the
    // latest parameters rather than values captured on first composition.
    val currentConversation = androidx.compose.runtime.rememberUpdatedState(conversation)
    val currentWalletSummary = androidx.compose.runtime.rememberUpdatedState(walletSummary)
    val currentSelectedReplySnapshot = androidx.compose.runtime.rememberUpdatedState(selectedReplySnapshot)
    val currentMessageDraft = androidx.compose.runtime.rememberUpdatedState(messageDraft)
    val currentOnPickedAttachments = androidx.compose.runtime.rememberUpdatedState(onPickedAttachments)
    val currentOnHideInputMethod = androidx.compose.runtime.rememberUpdatedState(onHideInputMethod)
    val currentOnError = androidx.compose.runtime.rememberUpdatedState(onError)

    // Checks run in order: an empty list means the picker was dismissed, so it cancels quietly. A
    // hint/URI count mismatch or a missing handoff cancels and reports an error. Otherwise it
    // delivers the captured handoff values, not the current parameters.
    fun handleResult(uris: List<Uri>, hints: List<ChatAttachmentPreparationHint>) {
        if (uris.isEmpty()) {
            selectionState.cancel()
            return
        }
        if (hints.size != uris.size) {
            selectionState.cancel()
            currentOnError.value(alnemexText("Nicht verfuegbar"))
            return
        }
        // Peek leaves the handoff pending; it is only completed when the caller invokes the
        // trailing callback.
        val handoff = selectionState.peek()
        if (handoff == null) {
            selectionState.cancel()
            currentOnError.value(alnemexText("Nicht verfuegbar"))
            return
        }
        // The handoff's conversation is used, so attachments go to the chat that was open at
        // launch even if the user has since switched.
        currentOnPickedAttachments.value(
            handoff.conversation,
            uris,
            handoff.captionSnapshot,
            hints,
            handoff.walletProvenance,
            handoff.replySnapshot,
        ) { selectionState.complete(handoff) }
    }

    // Requires both a conversation and a wallet summary. If either is null, it reports an error
    // and returns false, and no picker is launched.
    fun beginSelection(): Boolean {
        val selectedConversation = currentConversation.value ?: run {
            currentOnError.value(alnemexText("Nicht verfuegbar"))
            return false
        }
        val walletProvenance = currentWalletSummary.value?.let { ChatWalletProvenance.from(it) } ?: run {
            currentOnError.value(alnemexText("Nicht verfuegbar"))
            return false
        }
        // The reply snapshot provider is invoked here, fixing the reply target at launch time.
        selectionState.begin(
            conversation = selectedConversation,
            draft = currentMessageDraft.value,
            walletProvenance = walletProvenance,
            replySnapshot = currentSelectedReplySnapshot.value(),
        )
        return true
    }

    // Accepts at most 50 items per pick. The image and video launchers share this contract and
    // differ only in the request filter passed at launch.
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            50,
        ),
    ) { uris -> handleResult(uris, List(uris.size) { ChatAttachmentPreparationHint.Image }) }
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            50,
        ),
    ) { uris -> handleResult(uris, List(uris.size) { ChatAttachmentPreparationHint.Video }) }
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> handleResult(uris, List(uris.size) { ChatAttachmentPreparationHint.File }) }
    // The result may mix images and videos, so hints are derived per URI instead of being fixed.
    val anyLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(50),
    ) { uris ->
        handleResult(uris, uris.map { uri -> chatAttachmentPreparationHintForUri(context, uri) })
    }

    return ChatAttachmentPickerActions(
        pickImage = {
            if (beginSelection()) {
                // The keyboard is hidden only after the selection state has been successfully
                // begun.
                currentOnHideInputMethod.value()
                imageLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
        },
        pickVideo = {
            if (beginSelection()) {
                currentOnHideInputMethod.value()
                videoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
                )
            }
        },
        pickFile = {
            if (beginSelection()) {
                currentOnHideInputMethod.value()
                // The wildcard type lets the document picker offer any MIME type.
                fileLauncher.launch(arrayOf("*/*"))
            }
        },
        pickDeviceMedia = {
            if (beginSelection()) {
                currentOnHideInputMethod.value()
                anyLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            }
        },
    )
}

internal fun chatAttachmentPreparationHintForUri(
    context: Context,
    uri: Uri,
): ChatAttachmentPreparationHint {
    // The resolver's type is normalized. A blank value or application/octet-stream is treated as
    // unknown, so a generic stream type falls through to the name-based guess.
    val reported = context.contentResolver.getType(uri)
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf { value -> value.isNotEmpty() && value != "application/octet-stream" }
    // If the resolver gives nothing useful and the name guess returns image/png, that value is
    // used. If both are absent, the octet-stream default leads to the File hint.
    val mimeType = (reported ?: URLConnection.guessContentTypeFromName(uri.lastPathSegment.orEmpty()) ?: "application/octet-stream")
        .trim()
        .lowercase(Locale.US)
    // Image and video types both keep their exact MIME type in the hint; every other type maps to
    // File.
    return when {
        mimeType.startsWith("image/") -> ChatAttachmentPreparationHint(mimeType)
        mimeType.startsWith("video/") -> ChatAttachmentPreparationHint(mimeType)
        else -> ChatAttachmentPreparationHint.File
    }
}
