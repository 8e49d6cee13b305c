/*
 * Preview display states; the policy produces Hidden and SetupRequired itself, and the rest come
 * from resolutions.
 */
package com.alnemex.android.growth

enum class GrowthPendingPreviewState(val wireName: String) {
    Hidden("hidden"),
    SetupRequired("setupRequired"),
    Unresolved("unresolved"),
    Resolving("resolving"),
    Ready("ready"),
    TransientFailure("transientFailure"),
    TerminalFailure("terminalFailure"),
}
