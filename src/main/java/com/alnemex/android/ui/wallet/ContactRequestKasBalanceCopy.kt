/*
 * Holds the German titles and messages for the insufficient-balance and check-unavailable cases.
 * The 0,1 KAS in the insufficient message matches the 10,000,000 sompi threshold in
 * ContactRequestKasBalancePolicy.
 */
package com.alnemex.android.ui.wallet

object ContactRequestKasBalanceCopy {
    const val insufficientTitle: String = "Nicht genügend KAS-Guthaben"
    const val insufficientMessage: String =
        "Diese Aktion wird über die Kaspa-Chain gesendet. Lade mehr als 0,1 KAS " +
            "auf und versuche es erneut."

    const val unavailableTitle: String = "KAS-Guthaben konnte nicht geprüft werden"
    const val unavailableMessage: String =
        "AlneMex konnte dein verfügbares KAS-Guthaben nicht sicher prüfen. Es wurde " +
            "keine Aktion ausgeführt. Prüfe deine Verbindung und versuche es erneut."
}
