package com.alnemex.android.ui.wallet

/**
 * Holds the one screen-level handler that cancels an upload by its id; null while no screen is
 * registered.
 */
object ChatUploadCancelBus {
    @Volatile
    var handler: ((String) -> Unit)? = null
}
