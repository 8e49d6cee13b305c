/*
 * Holds the German user-facing texts for the experimental wallet settings screen: fixed labels and
 * warnings as constants, plus a table of a title and description for each capability. title and
 * description read that table, status maps each catalog status to one of the status labels, and
 * sources gathers every constant and every table text into one set. Object properties initialize
 * in declaration order, so the table is built before sources reads it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalCatalogStatus

object WalletV2ExperimentalSettingsText {
    const val Title = "Experimentelles"
    const val FeaturesTitle = "Neue Wallet-Funktionen"
    const val Intro = "Diese Funktionen sind experimentell."
    const val RiskWarning =
        "Experimentelle Wallet-Funktionen können Fehler enthalten und zum Verlust von Zahlungsmitteln führen. Aktiviere sie nur, wenn du das Risiko verstanden und dein Backup geprüft hast."
    const val IrreversibleWarning =
        "Einmal aktiviert, bleiben diese Funktionen für diese kryptografische Identität dauerhaft aktiviert. Sie können nicht wieder ausgeschaltet werden."
    const val EmergencyPause =
        "Neue riskante Aktionen sind vorübergehend pausiert. Bestehende Werte, Export und Schutz bleiben verfügbar."
    const val RiskAcknowledgement = "Ich verstehe das Risiko eines Verlusts von Zahlungsmitteln und die dauerhafte Aktivierung."
    const val Activate = "Dauerhaft aktivieren"
    const val ConfirmActivation = "Aktivierung bestätigen"
    const val ActivationFailed = "Aktivierung fehlgeschlagen."
    const val IntegrityFailed = "Integritätsprüfung fehlgeschlagen. Neue Aktionen bleiben gesperrt."
    const val NoIdentity = "Keine kryptografische Identität aktiv."
    const val FutureConsent = "Spätere Funktionen erfordern eine neue Zustimmung."
    const val ReviewFeatures = "Neue Funktionen prüfen"
    const val AcceptAdditions = "Weitere Funktionen akzeptieren"
    const val AuthorizedWalletsOnly = "Nur autorisierte Wallets können diese experimentellen Funktionen aktivieren."
    /**
     * StatusOff and StatusPermanent are never returned by status(), which covers only catalog
     * statuses; they reach sources only through the explicit list below.
     */
    const val StatusOff = "Aus"
    const val StatusPermanent = "Dauerhaft aktiviert"
    const val StatusProtection = "Schutzmodus"
    const val StatusLocked = "Technisch noch gesperrt"
    const val StatusIncluded = "Enthalten"

    /**
     * Each capability maps to a Pair of title then description, so first and second in the
     * accessors depend on this order; a capability left out of this map makes both accessors
     * throw.
     */
    private val capabilityCopy = mapOf(
        WalletV2ExperimentalCapability.SeparateAddresses to (
            "Getrennte Adressen" to
                "Neue Empfangs-, Zahlungs- und Sparadressen innerhalb derselben kryptografischen Identität verwalten."
            ),
        WalletV2ExperimentalCapability.AddressPrivacy to (
            "Adress-Privatsphäre" to
                "Adressen und Guthaben trennen, private Zahlungen vorbereiten und unnötige Verknüpfungen reduzieren. Mehrere Adressen garantieren keine Anonymität."
            ),
        WalletV2ExperimentalCapability.IdentityRotation to (
            "Identitätsrotation" to
                "Die sichtbare Kontaktidentität wechseln und ausgewählte Kontakte kontrolliert informieren."
            ),
        WalletV2ExperimentalCapability.RecipientLockedPayments to (
            "Empfängergebundene Zahlungen" to
                "Guthaben so schützen, dass es nur für festgelegte Empfänger verwendet werden kann."
            ),
        WalletV2ExperimentalCapability.ScheduledPayments to (
            "Zeitgesteuerte Zahlungen" to
                "Zahlungen und Freigaben für einen späteren Zeitpunkt vorbereiten."
            ),
        WalletV2ExperimentalCapability.SavingsRules to (
            "Sparregeln" to
                "Sparguthaben mit Freigabelisten und Zeitsperren strukturieren."
            ),
        WalletV2ExperimentalCapability.InactivityRecovery to (
            "Inaktivitäts-Wiederherstellung" to
                "Eine vorbereitete Wiederherstellung auslösen, wenn über einen festgelegten Zeitraum keine bestätigte Aktivität erfolgt."
            ),
        WalletV2ExperimentalCapability.ProgrammableProtection to (
            "Programmierbarer Schutz" to
                "Bestehende Regeln, Recovery und Watch-Schutz für programmierbare Guthaben verwalten."
            ),
        WalletV2ExperimentalCapability.PaymentRecordsExport to (
            "Zahlungsnachweise und Export" to
                "Ein- und ausgehende Zahlungen nachvollziehen und für persönliche Nachweise oder Steuerwerkzeuge exportieren."
            ),
    )

    /**
     * getValue throws NoSuchElementException for an unmapped capability instead of returning null,
     * so a missing entry fails loudly rather than showing blank text.
     */
    fun title(capability: WalletV2ExperimentalCapability): String =
        capabilityCopy.getValue(capability).first

    fun description(capability: WalletV2ExperimentalCapability): String =
        capabilityCopy.getValue(capability).second

    /**
     * The when has no else branch, so a new catalog status fails to compile until it is given a
     * label here.
     */
    fun status(status: WalletV2ExperimentalCatalogStatus): String =
        when (status) {
            WalletV2ExperimentalCatalogStatus.Included -> StatusIncluded
            WalletV2ExperimentalCatalogStatus.TechnicallyLocked -> StatusLocked
            WalletV2ExperimentalCatalogStatus.ProtectionOnly -> StatusProtection
        }

    /**
     * Built as a Set, so two identical texts count once and the size can be smaller than the
     * number of sources added. Moving this property above capabilityCopy would make the loop below
     * read the map before it is initialized.
     */
    val sources: Set<String> = buildSet {
        // The list holds all 21 constants; a new constant must be added here by hand, as nothing
        // collects them automatically.
        addAll(
            listOf(
                Title,
                FeaturesTitle,
                StatusOff,
                StatusPermanent,
                StatusProtection,
                StatusLocked,
                StatusIncluded,
                Intro,
                RiskWarning,
                IrreversibleWarning,
                RiskAcknowledgement,
                Activate,
                ConfirmActivation,
                ActivationFailed,
                IntegrityFailed,
                NoIdentity,
                FutureConsent,
                ReviewFeatures,
                AcceptAdditions,
                EmergencyPause,
                AuthorizedWalletsOnly,
            ),
        )
        // Each Pair is destructured, so both the title and the description of each of the nine
        // capabilities enter the set.
        capabilityCopy.values.forEach { (title, description) ->
            add(title)
            add(description)
        }
    }
}
