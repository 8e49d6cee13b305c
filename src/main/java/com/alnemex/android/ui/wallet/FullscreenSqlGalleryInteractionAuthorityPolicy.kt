/*
 * Decides whether SQL gallery targets stay interactive and whether a resolved open result may be
 * published.
 */
package com.alnemex.android.ui.wallet

object FullscreenSqlGalleryInteractionAuthorityPolicy {
    fun targetRemainsInteractive(
        viewerIdentity: FullscreenSqlMediaIdentity?,
        viewerIsolatedFromDirectGallery: Boolean,
        observerAuthoritative: Boolean,
        catalogIdentities: Collection<FullscreenSqlMediaIdentity>,
        targetIdentity: FullscreenSqlMediaIdentity,
    ): Boolean {
        if (viewerIdentity == null || viewerIsolatedFromDirectGallery) return false
        // A non-authoritative observer allows any target; an authoritative one requires the target
        // to be in the catalog.
        return !observerAuthoritative || targetIdentity in catalogIdentities
    }

    /**
     * Requires both catalog membership and an exact match between the resolved and requested
     * identity.
     */
    fun resolvedResultCanPublish(
        requestedIdentity: FullscreenSqlMediaIdentity,
        resolvedIdentity: FullscreenSqlMediaIdentity,
        catalogIdentities: Collection<FullscreenSqlMediaIdentity>,
    ): Boolean = requestedIdentity in catalogIdentities && resolvedIdentity == requestedIdentity
}
