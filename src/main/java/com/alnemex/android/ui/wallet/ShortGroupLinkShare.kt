/*
 * Helpers for sharing a group invite: a subtitle for the join mode, a QR image share, a short-link
 * share and the label of the short-link button. The QR path renders the invite with
 * createQrBitmap, writes it as a PNG into the cache and hands a content URI to the system share
 * sheet. The short-link path asks ContactInviteLinkClient for a link on the IO dispatcher, then
 * opens the share sheet. It reports the outcome through the caller's status state and clears the
 * isCreatingShortLink flag that ShortLinkButtonLabel's spinner follows.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import com.alnemex.android.protocol.ContactInviteLinkClient
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The subtitle for a group's join mode: request-only or the open link. */
internal fun groupInviteModeLabel(mode: String): String =
    if (mode == AlneMexGroupsV2JoinAdmissionMode.Request.wireValue) {
        // Every other mode value, including strings it does not know, gets the open-link label.
        alnemexText("Beitritt auf Anfrage")
    } else {
        alnemexText("Offener Gruppenlink")
    }

/** Shares the invite as a QR image (PNG in the cache, through the file provider) with the title. */
internal fun shareQrCodeImage(context: Context, invite: String?, title: String) {
    // A null invite or a null bitmap ends the share silently, with no status shown.
    val bitmap = invite?.let { createQrBitmap(it) } ?: return
    // The same file name is reused each time, so each share overwrites the previous image.
    val file = File(context.cacheDir, "alnemex-qr/invite-qr.png")
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a provider declared by the app, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, title)
        // The read grant lets the receiving app open the cache file through the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A failure to start the chooser is swallowed, so the user gets no feedback in that case.
    runCatching {
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Asks the invite-link service for a short link to the group invite and shares it as text. The
 * outcome lands in [status]; [isCreatingShortLink] is set back to false in every case.
 */
internal suspend fun createShortGroupLink(
    inviteLink: String?,
    group: GroupConversationEntity,
    groupTitle: String,
    context: Context,
    status: MutableState<String?>,
    isCreatingShortLink: MutableState<Boolean>,
) {
    try {
        // A missing invite becomes an IllegalStateException, which is caught below and shown as
        // the failure status.
        val deepLink = inviteLink ?: error("invite_missing")
        val shortLink = withContext(Dispatchers.IO) {
            // A blank configured base URL falls back to the client's default. With ttlSeconds
            // null, no expiry is requested.
            ContactInviteLinkClient.createInviteLink(
                baseUrl = AlneMexRuntimeBuildConfig.inviteLinksBaseUrl.ifBlank { ContactInviteLinkClient.defaultBaseUrl },
                sharedToken = AlneMexRuntimeBuildConfig.inviteLinksSharedToken,
                deepLink = deepLink,
                ownerAddress = group.createdBy,
                label = groupTitle,
                ttlSeconds = null,
                linkKind = ContactInviteLinkClient.LinkKind.Group,
            )
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shortLink)
        }
        context.startActivity(Intent.createChooser(intent, groupTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        status.value = alnemexText("Gruppenlink erstellt")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        status.value = alnemexText("Gruppenlink konnte nicht erstellt werden.")
    } finally {
        isCreatingShortLink.value = false
    }
}

/** The short-link button's label, with a small spinner while the link is being created. */
@Composable
internal fun ShortLinkButtonLabel(showProgress: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (showProgress) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(6.dp))
        }
        Text(alnemexText("Kurzlink teilen"))
    }
}
