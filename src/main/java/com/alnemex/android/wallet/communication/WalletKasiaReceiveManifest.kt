/*
 * Holds a checked list of receive routes: one legacy account 0 route plus optional current and
 * grace communication routes. create checks sources, grace expiry and uniqueness, and throws
 * WalletKasiaReceiveManifestException when a check fails. candidates then filters the stored
 * routes by normalized recipient and key id.
 */
package com.alnemex.android.wallet.communication

import java.util.Locale

class WalletKasiaReceiveManifest private constructor(
    routes: List<WalletKasiaReceiveRoute>,
) {
    /**
     * The list is copied when the manifest is built and again on each read of routes, so callers
     * can't alter the stored list.
     */
    private val storedRoutes: List<WalletKasiaReceiveRoute> = routes.toList()

    val routes: List<WalletKasiaReceiveRoute>
        get() = storedRoutes.toList()

    fun candidates(
        expectedRecipientAddress: String? = null,
        expectedKeyId: String? = null,
    ): List<WalletKasiaReceiveRoute> {
        val recipient = expectedRecipientAddress?.normalized()
        val keyId = expectedKeyId?.normalized()
        // A filter that is given but blank matches nothing, while null means no filter.
        if (recipient == "" || keyId == "") return emptyList()
        return storedRoutes.filter { route ->
            (recipient == null || route.recipientAddress == recipient) &&
                (keyId == null || route.keyId == keyId)
        }
    }

    private fun String.normalized(): String = trim().lowercase(Locale.US)

    companion object {
        const val Version = 1

        fun create(
            legacyAccount0: WalletKasiaReceiveRoute,
            communicationCurrent: WalletKasiaReceiveRoute? = null,
            communicationGrace: WalletKasiaReceiveRoute? = null,
            nowMillis: Long,
        ): WalletKasiaReceiveManifest {
            // A current route with the wrong source fails here. An absent current route passes,
            // because the let yields null.
            if (
                legacyAccount0.source != WalletKasiaReceiveKeySource.LegacyAccount0 ||
                communicationCurrent?.source?.let {
                    it != WalletKasiaReceiveKeySource.CommunicationCurrent
                } == true
            ) {
                throw WalletKasiaReceiveManifestException(
                    WalletKasiaReceiveManifestFailure.InvalidRoute,
                )
            }
            // A grace route needs a positive clock and a graceUntilMillis not before it. For
            // example, an until of 1000 passes at now 1000 and fails at now 1001.
            if (
                communicationGrace != null &&
                (
                    communicationGrace.source != WalletKasiaReceiveKeySource.CommunicationGrace ||
                        nowMillis <= 0 ||
                        communicationGrace.graceUntilMillis == null ||
                        communicationGrace.graceUntilMillis < nowMillis
                    )
            ) {
                throw WalletKasiaReceiveManifestException(
                    WalletKasiaReceiveManifestFailure.InvalidGrace,
                )
            }
            val routes = listOfNotNull(legacyAccount0, communicationCurrent, communicationGrace)
            // Account/chain/index, recipient address and key id must each be distinct, so an exact
            // recipient or key id lookup finds at most one route.
            if (
                routes.map { "${it.account}:${it.chain}:${it.index}" }.toSet().size != routes.size ||
                routes.map { it.recipientAddress }.toSet().size != routes.size ||
                routes.map { it.keyId }.toSet().size != routes.size
            ) {
                throw WalletKasiaReceiveManifestException(
                    WalletKasiaReceiveManifestFailure.ConflictingRoute,
                )
            }
            return WalletKasiaReceiveManifest(routes)
        }
    }
}
