/*
 * Decides which media identities a fullscreen gallery keeps when seeded identities and an observed
 * catalog disagree. Authority comes only from metadataAuthoritative. Both dismissing the active
 * item and confirming a fallback identity require an authoritative observer. When the observer is
 * not authoritative, seeded identities and the fallback are always kept.
 */
package com.alnemex.android.ui.wallet

internal object FullscreenSqlGallerySeedRetentionPolicy {
    fun observerCatalogIsAuthoritative(
        metadataAuthoritative: Boolean,
        unrelatedProjectionDebtCount: Int
    ): Boolean {
        // A negative count throws IllegalArgumentException; otherwise the count does not change
        // the result.
        require(unrelatedProjectionDebtCount >= 0)
        return metadataAuthoritative
    }

    fun shouldDismissActiveIdentity(
        observerAuthoritative: Boolean,
        activeIdentity: FullscreenSqlMediaIdentity,
        catalogIdentities: List<FullscreenSqlMediaIdentity>
    ): Boolean =
        observerAuthoritative && activeIdentity !in catalogIdentities

    fun fallbackIdentityConfirmed(
        observerAuthoritative: Boolean,
        activeIdentity: FullscreenSqlMediaIdentity,
        typedIdentities: List<FullscreenSqlMediaIdentity>,
        rawVisibleIdentities: List<FullscreenSqlMediaIdentity>
    ): Boolean =
        observerAuthoritative &&
            (
                activeIdentity in typedIdentities ||
                    activeIdentity.sourceKind == "outbox" &&
                    activeIdentity in rawVisibleIdentities
                )

    /**
     * For example, seeded [A, B], observed [B, C], fallback D, not authoritative gives [A, B, C,
     * D]; if authoritative and unconfirmed it gives [B, C].
     */
    fun retainedIdentities(
        seededIdentities: List<FullscreenSqlMediaIdentity>,
        observedIdentities: List<FullscreenSqlMediaIdentity>,
        fallbackIdentity: FullscreenSqlMediaIdentity,
        observerAuthoritative: Boolean,
        fallbackIdentityConfirmed: Boolean
    ): List<FullscreenSqlMediaIdentity> = buildList {
        if (!observerAuthoritative) addAll(seededIdentities)
        addAll(observedIdentities)
        if (!observerAuthoritative || fallbackIdentityConfirmed) add(fallbackIdentity)
    }.distinct()
}
