/*
 * Lists every claimant flow phase, each paired with the camelCase string stored on the wire. It
 * also maps a wire string back to its phase through the shared package-level fromWire helper.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3ClaimantFlowPhase(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    /**
     * Each wire value is the entry name with a lowercase first letter, and new entries should keep
     * that form and stay distinct.
     */
    ClaimantPending("claimantPending"),
    ClaimantInspecting("claimantInspecting"),
    ClaimantVerifiedPreview("claimantVerifiedPreview"),
    ClaimantConnectDisclosure("claimantConnectDisclosure"),
    ClaimantBootstrapPrepared("claimantBootstrapPrepared"),
    ClaimantClaimPrepared("claimantClaimPrepared"),
    ClaimantClaimInFlight("claimantClaimInFlight"),
    ClaimantClaimRecovery("claimantClaimRecovery"),
    ClaimantReceiptStored("claimantReceiptStored"),
    ClaimantHandoffBuilt("claimantHandoffBuilt"),
    ClaimantHandoffEnqueued("claimantHandoffEnqueued"),
    ClaimantAcceptedPendingMaterialization("claimantAcceptedPendingMaterialization"),
    ClaimantMaterialized("claimantMaterialized"),
    ClaimantChatOpen("claimantChatOpen"),
    ClaimantComplete("claimantComplete"),
    ClaimantTerminalExpired("claimantTerminalExpired"),
    ClaimantTerminalRevoked("claimantTerminalRevoked"),
    ClaimantTerminalConsumed("claimantTerminalConsumed"),
    ClaimantTerminalSecurity("claimantTerminalSecurity"),
    ClaimantInspectRecovery("claimantInspectRecovery"),
    ClaimantClaimGatePaused("claimantClaimGatePaused"),
    ClaimantTerminalUnavailable("claimantTerminalUnavailable");

    companion object {
        /**
         * Searches all entries for the given value, passing claimant_flow_phase as the field
         * label; that helper decides how an unknown string is reported.
         */
        fun fromWire(value: String): DirectInviteRecoveryV3ClaimantFlowPhase =
            com.alnemex.android.growth.fromWire(entries, value, "claimant_flow_phase")
    }
}
