/*
 * Turns a gate resolution plus identity and authorization facts into a settings presentation, and
 * builds the acknowledgement for accepting pending capability additions. resolve derives the
 * mutations, status text and notice flags from the same inputs so they agree with each other.
 * additiveAcknowledgement needs a non-empty set of pending additions, such as the one resolve
 * returns.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalAdditiveAcknowledgement
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalCatalogEntry
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolution

internal object WalletV2ExperimentalSettingsPresentationPolicy {
    fun resolve(
        resolution: WalletV2ExperimentalGateResolution,
        hasActiveIdentity: Boolean,
        activationAuthorized: Boolean,
    ): WalletV2ExperimentalSettingsPresentation {
        val pendingAdditions = resolution.pendingAdditions.toSet()
        // Activate requires not yet permanently activated and AcceptAdditions requires permanently
        // activated, so at most one mutation is offered. An integrity failure removes both.
        val mutations = buildSet {
            if (
                hasActiveIdentity &&
                activationAuthorized &&
                resolution.canActivate &&
                !resolution.isPermanentlyActivated &&
                !resolution.hasIntegrityFailure
            ) add(WalletV2ExperimentalMutation.Activate)
            if (
                resolution.isPermanentlyActivated &&
                pendingAdditions.isNotEmpty() &&
                !resolution.hasIntegrityFailure
            ) add(WalletV2ExperimentalMutation.AcceptAdditions)
        }

        // Branch order sets priority: an integrity failure outranks permanent activation, which
        // outranks the authorization message. For example, identity present, authorized,
        // canActivate false and no protection mode falls through to the locked text.
        val status = when {
            resolution.hasIntegrityFailure -> "Technisch noch gesperrt"
            resolution.isPermanentlyActivated -> "Dauerhaft aktiviert"
            hasActiveIdentity && !activationAuthorized -> "Nur autorisierte Wallets können diese experimentellen Funktionen aktivieren."
            resolution.protectionVisibilityRequired -> "Schutzmodus"
            // Without an identity the status is off, whatever canActivate says.
            !hasActiveIdentity || resolution.canActivate -> "Aus"
            else -> "Technisch noch gesperrt"
        }
        // Builds one row per catalog entry, in catalog order, looking up the title, description
        // and status text for each capability.
        val capabilities = resolution.catalog.map { entry: WalletV2ExperimentalCatalogEntry ->
            WalletV2ExperimentalCapabilityPresentation(
                capability = entry.capability,
                titleSource = WalletV2ExperimentalSettingsText.title(entry.capability),
                descriptionSource = WalletV2ExperimentalSettingsText.description(entry.capability),
                status = entry.status,
                statusSource = WalletV2ExperimentalSettingsText.status(entry.status),
            )
        }
        return WalletV2ExperimentalSettingsPresentation(
            overallStatusSource = status,
            capabilities = capabilities,
            availableMutations = mutations,
            isPermanentlyActivated = resolution.isPermanentlyActivated,
            acceptedCatalogVersion = resolution.acceptedCatalogVersion,
            showNoIdentity = !hasActiveIdentity,
            showIntegrityFailure = resolution.hasIntegrityFailure,
            showEmergencyPause = resolution.isPermanentlyActivated && resolution.emergencyMutationPaused,
            showAuthorizationNotice = hasActiveIdentity && !resolution.isPermanentlyActivated && !activationAuthorized,
            pendingAdditions = pendingAdditions,
        )
    }

    fun additiveAcknowledgement(
        pendingAdditions: Set<WalletV2ExperimentalCapability>,
    ): WalletV2ExperimentalAdditiveAcknowledgement {
        // An empty set fails here with IllegalArgumentException instead of later inside maxOf.
        require(pendingAdditions.isNotEmpty())
        // Pending warning versions 2 and 3 give a warningVersion of 3. If all are 0, the floor
        // gives 1.
        return WalletV2ExperimentalAdditiveAcknowledgement(
            catalogVersion = 1,
            warningVersion = maxOf(1, pendingAdditions.maxOf { it.introducedWarningVersion }),
            capabilityVersions = pendingAdditions.associateWith { it.currentConsentVersion },
            acceptsLossRisk = true,
        )
    }
}
