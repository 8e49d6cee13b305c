/*
 * Holds the German source strings for the KNS screens. Each message has a named constant, and
 * localizedSources repeats the same 35 literals in declaration order, then four social field
 * labels that have no constant. The list copies the literals rather than referring to the
 * constants, so changing a text means changing both places to keep them equal.
 */
package com.alnemex.android.wallet.kns

object WalletKnsV2Text {
    // Every source text shown by the KNS screens, including the social field labels.
    val localizedSources = listOf(
        "KNS-Identitaet",
        "Verwalte Domains und oeffentliche Profildaten fuer deine aktuelle Kommunikationsidentitaet.",
        "Ausstehende KNS-Aktion",
        "Commit-Status unklar",
        "Reveal ausstehend",
        "Reveal wird fortgesetzt",
        "Wiederherstellung moeglich bis",
        "Reveal fortsetzen",
        "Jetzt nicht",
        "Neue KNS-Aktion",
        "Domain bestellen",
        "Primary Domain setzen",
        "Profilfeld aktualisieren",
        "Domain transferieren",
        "Domainname",
        "Domain pruefen und fortfahren",
        "Eigene Domains",
        "Oeffentlicher Wert",
        "Aenderung pruefen",
        "Schreibfunktionen sind in dieser Version nicht freigeschaltet.",
        "Noch keine KNS-Domain fuer diese Identitaet.",
        "KNS-Profil wird geladen...",
        "KNS-Profil konnte nicht geladen werden.",
        "KNS-Aktion abgeschlossen.",
        "Reveal wurde fortgesetzt.",
        "Domain ist nicht verfuegbar.",
        "Bezahlte KNS-Domains sind im Testnet nicht verfuegbar.",
        "Eingabe pruefen und erneut versuchen.",
        "Geraeteauthentifizierung wurde abgebrochen.",
        "Gebuehr konnte nicht sicher bestimmt werden.",
        "KNS-Status ist unklar. Der Reveal bleibt fuer die Wiederherstellung gespeichert.",
        "Identitaet hat sich geaendert. Lade die Ansicht neu.",
        "Eine andere KNS-Aktion laeuft bereits.",
        "KNS ist derzeit nicht verfuegbar.",
        "Keine Domain auswaehlbar.",
        "X",
        "Telegram",
        "Discord",
        "GitHub",
    )

    /**
     * This heading pair matches the first two entries of localizedSources.
     */
    const val Title = "KNS-Identitaet"
    const val Subtitle =
        "Verwalte Domains und oeffentliche Profildaten fuer deine aktuelle Kommunikationsidentitaet."
    /**
     * The texts from here through NotNow cover an unfinished commit or reveal and the choice to
     * resume it. RecoverUntil ends without a value or punctuation, so the deadline itself is not
     * part of this text.
     */
    const val PendingAction = "Ausstehende KNS-Aktion"
    const val CommitUnclear = "Commit-Status unklar"
    const val RevealPending = "Reveal ausstehend"
    const val RevealContinuing = "Reveal wird fortgesetzt"
    const val RecoverUntil = "Wiederherstellung moeglich bis"
    const val ContinueReveal = "Reveal fortsetzen"
    const val NotNow = "Jetzt nicht"
    /**
     * These are labels for starting a new action and its four kinds, followed by field, button and
     * heading labels.
     */
    const val NewAction = "Neue KNS-Aktion"
    const val OrderDomain = "Domain bestellen"
    const val SetPrimary = "Primary Domain setzen"
    const val UpdateProfile = "Profilfeld aktualisieren"
    const val TransferDomain = "Domain transferieren"
    const val DomainName = "Domainname"
    const val CheckAndContinue = "Domain pruefen und fortfahren"
    const val OwnedDomains = "Eigene Domains"
    const val PublicValue = "Oeffentlicher Wert"
    const val ReviewChange = "Aenderung pruefen"
    /**
     * These are status texts for writes being switched off, an empty domain list, and profile
     * loading or load failure.
     */
    const val WritesUnavailable =
        "Schreibfunktionen sind in dieser Version nicht freigeschaltet."
    const val NoDomain = "Noch keine KNS-Domain fuer diese Identitaet."
    const val LoadingProfile = "KNS-Profil wird geladen..."
    const val ProfileLoadFailed = "KNS-Profil konnte nicht geladen werden."
    /**
     * The two success messages are one for a finished operation and one for a resumed reveal.
     */
    const val OperationCompleted = "KNS-Aktion abgeschlossen."
    const val RecoveryCompleted = "Reveal wurde fortgesetzt."
    /**
     * The failure messages run from here to NoSelectableDomain. SafelyUnconfirmed is the only one
     * that says the pending reveal is kept for recovery.
     */
    const val DomainUnavailable = "Domain ist nicht verfuegbar."
    const val PaidTestnetUnsupported =
        "Bezahlte KNS-Domains sind im Testnet nicht verfuegbar."
    const val InvalidInput = "Eingabe pruefen und erneut versuchen."
    const val AuthenticationCancelled =
        "Geraeteauthentifizierung wurde abgebrochen."
    const val FeeUnavailable =
        "Gebuehr konnte nicht sicher bestimmt werden."
    const val SafelyUnconfirmed =
        "KNS-Status ist unklar. Der Reveal bleibt fuer die Wiederherstellung gespeichert."
    const val IdentityChanged =
        "Identitaet hat sich geaendert. Lade die Ansicht neu."
    const val OperationInProgress =
        "Eine andere KNS-Aktion laeuft bereits."
    const val Unavailable = "KNS ist derzeit nicht verfuegbar."
    const val NoSelectableDomain = "Keine Domain auswaehlbar."
}
