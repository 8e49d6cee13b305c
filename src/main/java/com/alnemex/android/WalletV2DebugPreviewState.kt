package com.alnemex.android

/**
 * Preview flags, all false by default, so a default instance is never active, whatever the build
 * or device.
 */
internal data class WalletV2DebugPreviewState(
    val guardedFunding: Boolean = false,
    val protectedFunds: Boolean = false,
    val paymentExport: Boolean = false,
    val experimental: Boolean = false,
    val safeSend: Boolean = false,
    val kns: Boolean = false,
    val paymentRequest: Boolean = false,
    val privateReceive: Boolean = false,
    val readOnly: Boolean = false,
) {
    // Only takes effect on debug builds running in an emulator with at least one preview flag set.
    fun isActive(debugBuild: Boolean, emulator: Boolean): Boolean =
        debugBuild && emulator && (
            guardedFunding ||
                protectedFunds ||
                paymentExport ||
                experimental ||
                safeSend ||
                kns ||
                paymentRequest ||
                privateReceive ||
                readOnly
            )
}
