package com.alnemex.android.wallet.kns

/** Abstrakter Freigabepunkt fuer die Geraeteanmeldung. */
interface WalletKnsDeviceAuthenticator {
    /** Fordert eine Geraetefreigabe an; liefert true bei Erfolg. */
    suspend fun authenticate(): Boolean

    /** Prueft, ob eine Geraetefreigabe verfuegbar ist. */
    fun isAvailable(): Boolean
}
