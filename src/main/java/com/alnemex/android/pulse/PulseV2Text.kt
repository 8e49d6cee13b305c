/*
 * Keeps the German source wording of every feed screen label as constants and turns it into
 * display text through alnemexText. localized passes the constant straight through, and action
 * only calls localized, so an accessibility label and visible text built from the same constant
 * get the same result. localizedSources lists each of the 58 constants once, in declaration order.
 */
package com.alnemex.android.pulse

import com.alnemex.android.i18n.alnemexText

object PulseV2Text {
    const val all = "Alle"
    const val following = "Folge ich"
    const val pinned = "Angepinnt"
    const val requiresWalletToPost = "Wallet einrichten, um zu posten"
    const val cacheLoaded = "Feed aus Cache geladen."
    const val emptyCache = "Keine Pulse Posts im Cache."
    const val refreshingInBackground = "Pulse wird im Hintergrund aktualisiert."
    const val refresh = "Aktualisieren"
    const val upToDate = "Pulse ist aktuell."
    const val noFollowedAuthors = "Noch niemandem gefolgt."
    const val noPinnedPosts = "Keine angepinnten Pulse Posts."
    const val loadMore = "Weitere Pulse laden"
    const val loadingMore = "Weitere Pulse werden geladen."
    const val endReached = "Alle Pulse geladen."
    const val replies = "Antworten"
    const val noReplies = "Keine Antworten."
    const val postNotCached = "Post nicht im Cache."
    const val postLoading = "Post wird geladen."
    /**
     * Umlauts are written as ae, oe and ue here and in several constants below, and that ASCII
     * spelling is the exact source text that is looked up.
     */
    const val back = "Zurueck"
    const val newPulse = "Neuer Pulse"
    const val writeReply = "Antwort schreiben"
    const val composerPlaceholder = "Was gibt es Neues?"
    const val draftReady = "Entwurf bereit."
    const val draftTooLong = "Text ist zu lang."
    /**
     * Here and in clearDraft the constant name and the wording differ, and only the wording,
     * Senden or Abbrechen, reaches localized.
     */
    const val preparePulse = "Senden"
    const val clearDraft = "Abbrechen"
    const val react = "Reagieren"
    const val reaction = "Reaktion"
    const val reactions = "Reaktionen"
    const val reactionPicker = "Reaktionsauswahl"
    const val clearSelection = "Auswahl leeren"
    const val remove = "Entfernen"
    const val hide = "Ausblenden"
    const val muted = "Stummgeschaltet"
    const val hidden = "Ausgeblendet"
    const val deleted = "Geloescht"
    const val removed = "Entfernt"
    const val expired = "Abgelaufen"
    const val moderation = "Moderation"
    const val reportIllegalContent = "Illegale Inhalte melden"
    const val sharePulse = "Pulse teilen"
    const val copyText = "Text kopieren"
    const val copyLink = "Link kopieren"
    const val copied = "Kopiert."
    const val openLink = "Link oeffnen"
    const val openAttachment = "Anhang oeffnen"
    const val authorAvatar = "Autor-Avatar"
    const val linkPreview = "Linkvorschau"
    const val attachments = "Anhaenge"
    const val translate = "Uebersetzen"
    const val translationDisabled = "Uebersetzung ist in den Einstellungen deaktiviert."
    const val translationMissingText = "Text fehlt."
    const val translationMissingTarget = "Zielsprache fehlt."
    const val translationMissingWallet = "Wallet fehlt."
    /**
     * The three trailing dots are part of the source string, so rewriting them as a single
     * ellipsis character changes the lookup key.
     */
    const val translationRunning = "Pulse wird uebersetzt..."
    const val translationInserted = "Uebersetzung eingefuegt."
    const val translationFailed = "Uebersetzung fehlgeschlagen."
    /**
     * Differs from translationFailed only by its suffix, so the two strings are separate keys.
     */
    const val translationFailedEmptyResponse = "Uebersetzung fehlgeschlagen: Antwort war leer."

    /**
     * Built once, when the object is first used. A new constant is left out of this list unless it
     * is added here by hand.
     */
    val localizedSources: List<String> = listOf(
        all, following, pinned, requiresWalletToPost, cacheLoaded, emptyCache, refreshingInBackground,
        refresh, upToDate, noFollowedAuthors, noPinnedPosts, loadMore, loadingMore, endReached,
        replies, noReplies, postNotCached, postLoading, back, newPulse, writeReply,
        composerPlaceholder, draftReady, draftTooLong, preparePulse, clearDraft, react,
        reaction, reactions, reactionPicker, clearSelection, remove, hide, muted, hidden,
        deleted, removed, expired, moderation, reportIllegalContent, sharePulse, copyText,
        copyLink, copied, openLink, openAttachment, authorAvatar, linkPreview, attachments,
        translate, translationDisabled, translationMissingText, translationMissingTarget,
        translationMissingWallet, translationRunning, translationInserted, translationFailed,
        translationFailedEmptyResponse
    )

    /**
     * alnemexText receives the German constant itself as the source string. Rewording a constant
     * therefore changes the key it is looked up by.
     */
    fun localized(source: String): String = alnemexText(source)

    /** Accessibility label of an action button. */
    fun action(source: String): String = localized(source)
}
