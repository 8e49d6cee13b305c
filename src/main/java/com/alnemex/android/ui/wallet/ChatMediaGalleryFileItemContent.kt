/*
 * Renders one file entry of a chat media gallery as a row with four parts: a thumbnail or a MIME
 * badge, the name and details, an open button, and an optional check mark. All the data it shows
 * comes from the constructor, and invoke must run inside a composition. The open button's handler
 * is a private function object that wraps the callback, the message and the gallery item. It is
 * remembered so that it is rebuilt only when one of those three changes.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.ui.theme.AlneMexCyan

/**
 * isPdf only chooses the fallback label when the payload has no file name, and selected only
 * toggles the check icon.
 */
class ChatMediaGalleryFileItemContent(
    private val preview: Bitmap?,
    private val payload: ParsedAlneMexChatPayload,
    private val onOpenAttachment: Function1<ChatAttachmentOpenRequest, Unit>,
    private val message: MessageEntity,
    private val item: SqlChatGalleryItem,
    private val selected: Boolean,
    private val isPdf: Boolean
) {
    @Composable
    operator fun invoke() {
      Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // A non-null bitmap is shown scaled to fit a white, rounded frame; with no bitmap the code
        // falls back to the text badge.
        if (preview != null) {
          Image(
            bitmap = preview.asImageBitmap(),
            contentDescription = payload.presentationFileName ?: alnemexText("PDF"),
            modifier = Modifier.height(64.dp).widthIn(min = 44.dp, max = 54.dp).background(Color.White, RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Fit
          )
        } else {
          Surface(
            modifier = Modifier.size(46.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
          ) {
            // Placeholder badge showing the file's MIME subtype
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              // The badge keeps what follows the last slash, so "application/pdf" becomes "PDF". A
              // type with no slash is shown whole in upper case, and a null type gives an empty
              // badge.
              Text(
                text = payload.mimeType.orEmpty().substringAfterLast('/').uppercase(),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
              )
            }
          }
        }
        // The weight makes this column take all width left over, which keeps the button and check
        // mark at the row's end and lets long text ellipsize.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
          Text(
            text = payload.presentationFileName ?: if (isPdf) alnemexText("PDF") else alnemexText("Datei"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
          )
          // Null parts are dropped before joining, so no stray separator appears. For example,
          // type "image/png" with no size gives just "image/png", and both null give an empty
          // line.
          val details = listOfNotNull(payload.mimeType, payload.sizeBytes?.let { alnemexText("%d Bytes", it) }).joinToString(separator = " \u00b7 ")
          Text(
            text = details,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
          )
        }
        // The keys mean a change in preview or selected reuses the same click object instead of
        // handing the button a new lambda.
        val onClick = remember(onOpenAttachment, message, item) {
          ChatMediaGalleryFileClick(onOpenAttachment, message, item)
        }
        TextButton(onClick = onClick) {
          Text(alnemexText("Oeffnen"))
        }
        if (selected) {
          Icon(imageVector = Icons.Filled.Check, contentDescription = alnemexText("Ausgewaehlt"), tint = AlneMexCyan)
        }
      }
    }

    // Builds the open request for the gallery entry and hands it to the caller
    private class ChatMediaGalleryFileClick(private val onOpenAttachment: Function1<ChatAttachmentOpenRequest, Unit>, private val message: MessageEntity, private val item: SqlChatGalleryItem) : Function0<Unit> {
        /**
         * The request is built at click time from the values captured when the handler was
         * remembered.
         */
        override operator fun invoke() {
          // The request carries the gallery row's message, its SQL presentation and thumbnail.
          val request = ChatAttachmentOpenRequest(
            message = message,
            presentation = item.presentation,
            sqlThumbnail = item.mediaBitmap)
          onOpenAttachment.invoke(request)
        }
    }
}
