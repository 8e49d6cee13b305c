/*
 * Describes the push status shown to the user as a title, a detail text and two flags. Companion
 * members build one state for each stage of the flow, from idle through fetching the token and
 * registering or unregistering to success or failure. Every text is passed through alnemexText.
 * canRetry is false only for the in-progress states (token fetch, registering, unregistering), so
 * the UI can block a second attempt while one is running.
 */
package com.alnemex.android.push

import com.alnemex.android.i18n.alnemexText

data class PushRegistrationUiState(
    val title: String,
    val detail: String,
    val registered: Boolean = false,
    val canRetry: Boolean = true,
) {
    companion object {
        /**
         * These are getters, not stored values, so each read builds a new state and calls
         * alnemexText again.
         */
        val idle: PushRegistrationUiState
            get() =
                PushRegistrationUiState(
                    title = alnemexText("Push wartet"),
                    detail = alnemexText("Noch kein Registrierungsversuch in dieser Sitzung."),
                    canRetry = true,
                )

        val fetchingToken: PushRegistrationUiState
            get() =
                PushRegistrationUiState(
                    title = alnemexText("FCM Token wird geladen"),
                    detail = alnemexText("Firebase liefert gerade den lokalen Android Push-Token."),
                    canRetry = false,
                )

        val waitingForWallet: PushRegistrationUiState
            get() =
                PushRegistrationUiState(
                    title = alnemexText("Wallet fehlt"),
                    detail = alnemexText("Push wird automatisch registriert, sobald eine Wallet vorhanden ist."),
                    canRetry = true,
                )

        val registering: PushRegistrationUiState
            get() =
                PushRegistrationUiState(
                    title = alnemexText("Push wird registriert"),
                    detail = alnemexText("Die App signiert die Registrierung lokal und sendet sie an den AlneMex Indexer."),
                    canRetry = false,
                )

        val unregistering: PushRegistrationUiState
            get() =
                PushRegistrationUiState(
                    title = alnemexText("Push wird getrennt"),
                    detail = alnemexText("Die App meldet diesen Android Push-Token vom AlneMex Indexer ab."),
                    canRetry = false,
                )

        /**
         * With a count, it is passed to alnemexText for the %d placeholder, so 2 gives a text
         * confirming 2 devices; with null the detail falls back to a generic confirmation. This is
         * the only builder that sets registered to true.
         */
        fun registered(deviceCount: Int?): PushRegistrationUiState =
            PushRegistrationUiState(
                title = alnemexText("Push verbunden"),
                detail = deviceCount?.let { alnemexText("Indexer bestaetigt %d Geraet(e) fuer diese Wallet.", it) }
                    ?: alnemexText("Indexer hat die Android FCM Registrierung bestaetigt."),
                registered = true,
                canRetry = true,
            )

        /**
         * A blank or whitespace-only message, such as an exception without text, is replaced by a
         * generic failure detail; any other message is shown as is.
         */
        fun failed(message: String): PushRegistrationUiState =
            PushRegistrationUiState(
                title = alnemexText("Push nicht verbunden"),
                detail = message.ifBlank { alnemexText("Registrierung fehlgeschlagen.") },
                canRetry = true,
            )
    }
}
