/*
 * Builds the display state for a chat conversation's header and composer from peer data and input
 * flags. The header builder picks a title by fallback and derives an address line that leaves out
 * any part equal to the title. It formats the balance exactly in KAS and chooses an activity line:
 * voice recording first, then typing, then last-seen time. The composer builder turns the busy,
 * draft and recording flags into enable flags, button labels and content descriptions. The current
 * time comes in as nowMillis rather than being read here.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

/**
 * Peers last seen within two minutes of nowMillis are shown as active instead of with a relative
 * time.
 */
const val ActivePeerWindowMillis = 120_000L
/**
 * Passed to getRelativeTimeSpanString as its minimum resolution, so the relative text never goes
 * finer than whole minutes.
 */
const val PeerActivityMinuteStepMillis = 60_000L

fun buildChatConversationHeaderState(
    displayName: String,
    knsDomain: String?,
    peerAddress: String,
    peerBalanceSompi: ULong?,
    peerLastSeenAtMillis: Long?,
    isPeerTyping: Boolean,
    isPeerRecordingVoice: Boolean,
    openWorkState: ChatOpenWorkState,
    showDiagnostics: Boolean,
    nowMillis: Long,
    compactAddress: (String) -> String,
    contactStatusLine: String? = null,
): ChatConversationHeaderState {
    val compactPeerAddress = compactAddress(peerAddress)
    val normalizedKns = knsDomain?.trim()?.takeIf { it.isNotEmpty() }
    // The title falls back from the trimmed display name to the trimmed KNS domain to the
    // compacted address. For example, a blank name and " a.kas " give "a.kas".
    val title = displayName.trim().takeIf { it.isNotEmpty() } ?: normalizedKns ?: compactPeerAddress
    // Each part is dropped when it equals the title, ignoring case. With title "a.kas", only the
    // compact address remains. If both parts are dropped, the line is an empty string, not null.
    val addressLine = listOfNotNull(
        normalizedKns?.takeIf { !it.equals(title, ignoreCase = true) },
        compactPeerAddress.takeIf { it.isNotBlank() && !it.equals(title, ignoreCase = true) },
    ).joinToString(" · ")
    // A null balance shows a placeholder rather than 0, so an unknown balance does not look like
    // an empty one.
    val balanceLine = peerBalanceSompi?.let { formatKaspaExact(it) + " KAS" } ?: "… KAS"
    // Recording takes precedence when the typing and recording flags are both set.
    val activityLine = when {
        isPeerRecordingVoice -> alnemexText("nimmt eine Sprachnachricht auf...")
        isPeerTyping -> alnemexText("tippt...")
        else -> formatPeerActivityLine(
            lastSeenAtMillis = peerLastSeenAtMillis,
            nowMillis = nowMillis,
        )
    }
    // This stays null unless diagnostics are enabled and the open-work state has a summary label.
    val diagnosticsLine = openWorkState.summaryLabel
        ?.takeIf { showDiagnostics }
        ?.let { "Offene Arbeit: $it" }

    return ChatConversationHeaderState(
        title = title,
        addressLine = addressLine,
        balanceLine = balanceLine,
        activityLine = activityLine,
        diagnosticsLine = diagnosticsLine,
        contactStatusLine = contactStatusLine?.trim()?.takeIf { it.isNotEmpty() },
    )
}

// 1 KAS = 100_000_000 sompi; always shows all eight decimal places.
private fun formatKaspaExact(sompi: ULong): String {
    // For example, 150_000_000 sompi gives 1 and remainder 50000000, so "1.50000000". 5 sompi pads
    // to "0.00000005".
    val wholePart = sompi / 100_000_000UL
    val fractionalPart = (sompi % 100_000_000UL)
        .toString()
        .padStart(8, '0')
    return "$wholePart.$fractionalPart"
}

private fun formatPeerActivityLine(
    lastSeenAtMillis: Long?,
    nowMillis: Long,
): String {
    if (lastSeenAtMillis == null) {
        return alnemexText("Aktivität unbekannt")
    }
    // A last-seen time ahead of nowMillis is clamped to now, so the peer counts as active instead
    // of getting a future relative time.
    val clampedLastSeen = lastSeenAtMillis.coerceAtMost(nowMillis)
    // The boundary is inclusive: exactly 120_000 ms ago still shows active, and 120_001 ms falls
    // through to the relative string.
    if (nowMillis - clampedLastSeen <= ActivePeerWindowMillis) {
        return alnemexText("aktiv")
    }
    return android.text.format.DateUtils.getRelativeTimeSpanString(
        clampedLastSeen,
        nowMillis,
        PeerActivityMinuteStepMillis,
        android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE,
    ).toString()
}

fun buildChatComposerState(
    draft: String,
    showAttachmentActions: Boolean,
    isVoiceRecording: Boolean,
    isVoiceRecordingPaused: Boolean,
    voiceRecordingDurationMillis: Int,
    hasVoiceDraft: Boolean,
    voiceDraftDurationMillis: Int,
    isBusy: Boolean,
    voiceInputAvailable: Boolean = true,
): ChatComposerState {
    // A voice draft counts as content even when the text draft is blank, so a voice-only message
    // can be sent.
    val hasDraftContent = draft.trim().isNotEmpty() || hasVoiceDraft
    val canVoiceSend = !isBusy && hasVoiceDraft
    // While busy, the voice toggle stays enabled only if a recording is already running, so that
    // recording can still be stopped. voiceInputAvailable false disables it in every case.
    val canVoiceRecord = voiceInputAvailable && (!isBusy || isVoiceRecording)
    val canAttach = !isBusy
    return ChatComposerState(
        draft = draft,
        showAttachmentActions = showAttachmentActions,
        isVoiceRecording = isVoiceRecording,
        isVoiceRecordingPaused = isVoiceRecordingPaused,
        voiceRecordingDurationMillis = voiceRecordingDurationMillis,
        hasVoiceDraft = hasVoiceDraft,
        voiceDraftDurationMillis = voiceDraftDurationMillis,
        isBusy = isBusy,
        canEditDraft = true,
        canToggleAttachments = canAttach,
        canSendText = !isBusy && hasDraftContent,
        canPlayVoiceDraft = canVoiceSend,
        canToggleVoice = canVoiceRecord,
        canToggleVoicePause = canVoiceRecord && isVoiceRecording,
        attachmentToggleText = if (showAttachmentActions) "x" else "+",
        voiceActionText = if (isVoiceRecording) "Stop" else "Mic",
        voicePauseActionText = alnemexText(
            if (isVoiceRecordingPaused) "Weiter" else "Pause",
        ),
        sendActionText = ">",
        attachmentContentDescription = if (showAttachmentActions) {
            alnemexText("Anhaenge schliessen")
        } else {
            alnemexText("Anhang hinzufuegen")
        },
        voiceContentDescription = when {
            isVoiceRecording -> alnemexText("Sprachnachricht stoppen")
            // When nothing is recording but a voice draft exists, the mic action continues that
            // draft.
            hasVoiceDraft -> alnemexText("Sprachnachricht weiter aufnehmen")
            else -> alnemexText("Sprachnachricht aufnehmen")
        },
        voicePauseContentDescription = if (isVoiceRecordingPaused) {
            alnemexText("Sprachnachricht fortsetzen")
        } else {
            alnemexText("Sprachnachricht pausieren")
        },
        sendContentDescription = alnemexText("Nachricht senden"),
    )
}
