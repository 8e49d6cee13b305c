/*
 * Holds the fixed German texts for the consent screen of a public KNS link. These are a title, a
 * warning that the address link is permanent and public, the acceptance sentence, device-lock
 * prompts, an expiry notice and the captions for the detail rows.
 */
package com.alnemex.android.wallet.kns

object WalletKnsConsentText {
    const val PublicLinkTitle = "Oeffentliche KNS-Verknuepfung"

    /**
     * The warning says the link is permanent on the blockchain and cannot be hidden or undone.
     */
    const val PublicLinkWarning = "Diese Aktion verknuepft die ausgewaehlte Wallet-Adresse dauerhaft " +
        "oeffentlich mit KNS. Die Verknuepfung kann auf der Blockchain nicht verborgen oder rueckgaengig " +
        "gemacht werden."

    /**
     * The sentence the user must affirm before confirming.
     */
    const val PublicLinkAcceptance = "Ich verstehe, dass diese Verknuepfung oeffentlich ist."
    const val ConfirmWithDevice = "Mit Geraet bestaetigen"
    /**
     * Title and message shown when no device lock is set up.
     */
    const val DeviceLockRequired = "Geraetesperre erforderlich"

    const val DeviceLockRequiredMessage = "Richte zuerst eine Geraetesperre ein, um " +
        "KNS-Aenderungen sicher freizugeben."

    const val OperationExpiresSoon = "Der Vorgang laeuft in Kuerze ab. Pruefe die Daten bei einem " +
        "neuen Versuch erneut."

    /**
     * Captions for the detail rows of the consent screen.
     */
    const val OperationLabel = "Vorgang"
    const val AddressModeLabel = "Adressmodus"
    const val FundingAddressLabel = "Finanzierungsadresse"
    const val IdentitySequenceLabel = "Identitaetssequenz"
    const val KnsObjectLabel = "KNS-Objekt"
    const val ProfileFieldLabel = "Profilfeld"
    const val ValueLabel = "Wert"
    const val CommitLabel = "Commit"
    const val RevealLabel = "Reveal"
    const val MaximumFeeLabel = "Maximale Gebuehr"
    const val PayloadHashLabel = "Payload-SHA-256"
    const val IntentFingerprintLabel = "Intent-Fingerprint"
    const val DisclosureVersionLabel = "Offenlegungsversion"
    const val ValidUntilLabel = "Gueltig bis"

    /**
     * Lists all 21 text constants above, each once and in declaration order. A newly added
     * constant appears here only if it is also added to this list.
     */
    val localizedSources = listOf(
        PublicLinkTitle,
        PublicLinkWarning,
        PublicLinkAcceptance,
        ConfirmWithDevice,
        DeviceLockRequired,
        DeviceLockRequiredMessage,
        OperationExpiresSoon,
        OperationLabel,
        AddressModeLabel,
        FundingAddressLabel,
        IdentitySequenceLabel,
        KnsObjectLabel,
        ProfileFieldLabel,
        ValueLabel,
        CommitLabel,
        RevealLabel,
        MaximumFeeLabel,
        PayloadHashLabel,
        IntentFingerprintLabel,
        DisclosureVersionLabel,
        ValidUntilLabel
    )
}
