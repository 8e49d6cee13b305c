/*
 * Classifies wallet errors for display and implements the copy and explorer actions on a chat
 * message. Error checks walk the whole cause chain, so a wrapped exception counts as its inner
 * cause. Text checks match against each cause's class name and message. The clipboard and explorer
 * actions read a MessageEntity, stop early with a toast when there is nothing to use, and
 * otherwise report the outcome with a toast.
 */
package com.alnemex.android.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.alnemex.android.data.SecureWalletMutationException
import com.alnemex.android.data.SecureWalletRevisionPreflightException
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.wallet.KaspaSubmitErrorClassifier
import com.alnemex.android.wallet.WalletGuardLifecycleException

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * An error is shown only when it is neither a non-critical broadcast error nor an expired
 * attachment download.
 */
fun shouldShowWalletErrorInUi(throwable: Throwable): Boolean {
    return !isNonCriticalOutboxBroadcastError(throwable) && !ChatAttachmentDownloadErrorPolicy.isExpiredDownloadFailure(throwable)
}

/**
 * Mutation, revision preflight and guard lifecycle failures anywhere in the cause chain get the
 * same retry hint. Anything else uses the throwable's own localized text with a generic fallback.
 */
fun localizedWalletActionError(throwable: Throwable): String {
    return if (throwable.anyCauseIs<SecureWalletMutationException>()) {
        alnemexText("Bitte erneut versuchen.")
    } else if (throwable.anyCauseIs<SecureWalletRevisionPreflightException>()) {
        alnemexText("Bitte erneut versuchen.")
    } else if (throwable.anyCauseIs<WalletGuardLifecycleException>()) {
        alnemexText("Bitte erneut versuchen.")
    } else {
        throwable.localizedUiError(fallbackSource = "Wallet-Aktion fehlgeschlagen.")
    }
}

// Errors that occur while broadcasting outbox messages but need no user attention.
fun isNonCriticalOutboxBroadcastError(throwable: Throwable): Boolean {
    // The text checks run against every cause, so an IllegalArgumentException nested under another
    // exception still matches "IllegalArgumentException: invalid transaction".
    return throwable.anyCauseIs<CancellationException>() ||
        throwable.anyCauseIs<IOException>() ||
        KaspaSubmitErrorClassifier.isOrphanDisallowed(throwable) ||
        KaspaSubmitErrorClassifier.spentByMempoolTransactionTxId(throwable) != null ||
        throwable.text().contains("Keine freie Messenger-Liquiditaet", ignoreCase = true) ||
        throwable.text().contains("IllegalArgumentException: invalid transaction", ignoreCase = true) ||
        throwable.text().contains("LeftCompositionCancellationException", ignoreCase = true) ||
        throwable.text().contains("coroutine scope left the composition", ignoreCase = true)
}

/**
 * Starts at the receiver and follows cause links until a cause is null.
 */
private inline fun <reified T : Throwable> Throwable.anyCauseIs(): Boolean {
    return generateSequence(this) { it.cause }.any { it is T }
}

/**
 * Each line is "SimpleName: message", with a null message written as empty, e.g. "IOException:
 * timeout", followed by its cause's line.
 */
private fun Throwable.text(): String {
    return generateSequence(this) { it.cause }
        .joinToString(separator = "\n") { current -> "${current::class.java.simpleName}: ${current.message.orEmpty()}" }
}

fun copyChatMessageToClipboard(context: Context, message: MessageEntity) {
    val text = chatMessageClipboardText(message)
    if (text.isEmpty()) {
        Toast.makeText(context, alnemexText("Nichts zum Kopieren."), Toast.LENGTH_SHORT).show()
        return
    }
    val clipboardManager = context.getSystemService(ClipboardManager::class.java)
    clipboardManager?.setPrimaryClip(
        ClipData.newPlainText(alnemexText("AlneMex Nachricht"), text),
    )
    Toast.makeText(context, alnemexText("Kopiert."), Toast.LENGTH_SHORT).show()
}

fun chatMessageClipboardText(message: MessageEntity): String {
    // A payload that fails to parse is copied exactly as stored.
    val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
    val text = when {
        parsed == null -> message.payload
        // For media the caption wins, then the file name, then the display text.
        parsed.isMedia -> parsed.caption ?: parsed.presentationFileName ?: parsed.displayText
        parsed.displayText.isNotBlank() -> parsed.displayText
        else -> parsed.raw
    }
    return text.trim()
}

fun copyChatTransactionIdToClipboard(context: Context, message: MessageEntity) {
    val txId = message.txId?.trim().orEmpty()
    if (txId.isEmpty()) {
        Toast.makeText(context, alnemexText("Transaktions-ID fehlt noch."), Toast.LENGTH_SHORT).show()
        return
    }

    val clipboardManager = context.getSystemService(ClipboardManager::class.java)
    clipboardManager?.setPrimaryClip(
        ClipData.newPlainText(alnemexText("AlneMex Transaktions-ID"), txId),
    )
    Toast.makeText(context, alnemexText("Transaktions-ID kopiert."), Toast.LENGTH_SHORT).show()
}

fun openChatTransactionInExplorer(context: Context, message: MessageEntity) {
    // Lowercasing with Locale.US keeps the URL path independent of the device locale.
    val txId = message.txId?.trim()?.lowercase(Locale.US).orEmpty()
    if (txId.isEmpty()) {
        Toast.makeText(context, alnemexText("Transaktions-ID fehlt noch."), Toast.LENGTH_SHORT).show()
        return
    }

    val explorerUri = Uri.parse("https://explorer.kaspa.org/txs/$txId")
    // Start failures, such as no app handling ACTION_VIEW, are caught and shown as a toast instead
    // of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, explorerUri))
    }.onFailure {
        Toast.makeText(context, alnemexText("Explorer konnte nicht geoeffnet werden."), Toast.LENGTH_SHORT).show()
    }
}
