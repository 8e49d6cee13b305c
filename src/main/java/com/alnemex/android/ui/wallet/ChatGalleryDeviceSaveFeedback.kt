/*
 * Turns a DeviceSaveSummary into the message shown after attachments are saved to the device, with
 * singular or plural localized counts and any failures added.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

/**
 * The message shown after saving chat attachments to the device; isError when nothing was saved.
 */
internal data class ChatGalleryDeviceSaveFeedback(
    val message: String,
    val isError: Boolean,
)

internal fun DeviceSaveSummary.toFeedback(): ChatGalleryDeviceSaveFeedback {
    /**
     * Only non-zero counts appear. For example, 2 photos, 0 videos and 1 file give "2 Fotos" and
     * "1 Datei", before translation.
     */
    val saved = listOfNotNull(
        photoCount.takeIf { it > 0 }?.let { "$it ${alnemexText(if (it == 1) "Foto" else "Fotos")}" },
        videoCount.takeIf { it > 0 }?.let { "$it ${alnemexText(if (it == 1) "Video" else "Videos")}" },
        fileCount.takeIf { it > 0 }?.let { "$it ${alnemexText(if (it == 1) "Datei" else "Dateien")}" },
    )
    val failed = failedCount.takeIf { it > 0 }?.let { "$it ${alnemexText("fehlgeschlagen")}" }
    /**
     * With nothing saved, the message is "Nichts gespeichert.", plus for example " 3
     * fehlgeschlagen" when failures exist. Otherwise it reads "Gespeichert: 2 Fotos, 1 Datei · 1
     * fehlgeschlagen".
     */
    val message = if (saved.isEmpty()) {
        listOfNotNull(alnemexText("Nichts gespeichert."), failed).joinToString(" ")
    } else {
        (listOf(alnemexText("Gespeichert:") + " " + saved.joinToString(", ")) + listOfNotNull(failed)).joinToString(" · ")
    }
    /**
     * isError follows the summary's didSaveAnything, not the counts above, so the two can differ
     * only through that field.
     */
    return ChatGalleryDeviceSaveFeedback(message = message, isError = !didSaveAnything)
}
