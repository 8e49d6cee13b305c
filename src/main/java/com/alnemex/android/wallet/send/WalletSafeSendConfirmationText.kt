/*
 * Holds the German payment-confirmation strings as compile-time constants. failureSource maps a
 * WalletSafeSendFailureCode to one of these strings, and localizedSources gathers every constant
 * into a single list. Nothing here holds mutable state, so both members return the same result on
 * every call.
 */
package com.alnemex.android.wallet.send

object WalletSafeSendConfirmationText {
    const val Title = "Zahlung prüfen"
    const val Subtitle = "Prüfe Betrag, Gebühr und Fingerprints vor der Freigabe."
    const val RecipientAmount = "Empfängerbetrag"
    const val NetworkFee = "Netzwerkgebühr"
    const val TotalDebit = "Gesamtbelastung"
    const val Inputs = "Eingaben"
    const val AddressFingerprint = "Adress-Fingerprint"
    const val ScriptFingerprint = "Script-Fingerprint"
    const val TransactionFingerprint = "Transaktions-Fingerprint"
    const val SecurityDetails = "Sicherheitsdetails"
    const val ShowDetails = "Details anzeigen"
    const val HideDetails = "Details ausblenden"
    const val PrivacyPreserved = "Privatsphäre bleibt getrennt."
    const val PrivacyLinked = "Diese Zahlung verbindet zuvor getrennte Guthaben."
    const val ValidFor = "Gültig für"
    const val Authorize = "Freigeben"
    const val Authenticating = "Authentifizierung läuft..."
    const val AuthenticationReason = "Mit Gerätesperre bestätigen."
    const val AuthenticationUnavailable = "Gerätesperre ist nicht verfügbar."
    const val AuthenticationDenied = "Freigabe wurde abgebrochen."
    const val Expired = "Die Zahlungsprüfung ist abgelaufen. Bitte neu vorbereiten."
    const val Changed = "Zahlungsdaten haben sich geändert. Bitte neu prüfen."
    const val Replay = "Freigabe ist bereits verbraucht."
    const val Authorized = "Zahlung freigegeben."

    /**
     * Only four codes get their own message. Every other code, such as InvalidInput,
     * AmountMismatch or PreparedTransactionMismatch, reaches the else branch and returns Changed.
     * Because of this, a new enum entry compiles without changes here and silently shows Changed
     * until a branch is added for it.
     */
    fun failureSource(code: WalletSafeSendFailureCode): String =
        when (code) {
            WalletSafeSendFailureCode.AuthenticationUnavailable -> AuthenticationUnavailable
            WalletSafeSendFailureCode.AuthenticationDenied -> AuthenticationDenied
            WalletSafeSendFailureCode.ConfirmationExpired -> Expired
            WalletSafeSendFailureCode.AuthorizationReplay -> Replay
            else -> Changed
        }

    /**
     * Lists each of the 24 constants above exactly once, in declaration order, and is built once
     * when the object is initialized. A constant added above but not added here stays out of this
     * list.
     */
    val localizedSources: List<String> =
        listOf(
            Title,
            Subtitle,
            RecipientAmount,
            NetworkFee,
            TotalDebit,
            Inputs,
            AddressFingerprint,
            ScriptFingerprint,
            TransactionFingerprint,
            SecurityDetails,
            ShowDetails,
            HideDetails,
            PrivacyPreserved,
            PrivacyLinked,
            ValidFor,
            Authorize,
            Authenticating,
            AuthenticationReason,
            AuthenticationUnavailable,
            AuthenticationDenied,
            Expired,
            Changed,
            Replay,
            Authorized,
        )
}
