/*
 * Defines every phase of the direct invite recovery flow across sender (16 entries), claimant (22)
 * and owner (9) roles, each paired with the exact string used on the wire. Parsing from a string
 * goes through fromWire, which matches against those strings rather than the Kotlin constant
 * names.
 */
package com.alnemex.android.growth

/**
 * Renaming a constant leaves fromWire unaffected, but editing one of these strings changes which
 * incoming value maps to that phase.
 */
enum class DirectInviteRecoveryV3FlowPhase(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    SenderIdle("senderIdle"),
    SenderDisclosure("senderDisclosure"),
    SenderCreatePrepared("senderCreatePrepared"),
    SenderCreateInFlight("senderCreateInFlight"),
    SenderCreateRecovery("senderCreateRecovery"),
    SenderActiveGatePaused("senderActiveGatePaused"),
    SenderShareReady("senderShareReady"),
    SenderActive("senderActive"),
    SenderRevokePrepared("senderRevokePrepared"),
    SenderRevokeInFlight("senderRevokeInFlight"),
    SenderRevokeRecovery("senderRevokeRecovery"),
    SenderRevoked("senderRevoked"),
    SenderExpired("senderExpired"),
    SenderWalletPaused("senderWalletPaused"),
    SenderTerminalSecurity("senderTerminalSecurity"),
    SenderConsumed("senderConsumed"),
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
    ClaimantTerminalUnavailable("claimantTerminalUnavailable"),
    OwnerHandoffReceived("ownerHandoffReceived"),
    OwnerCryptoVerified("ownerCryptoVerified"),
    OwnerReceiptVerifyPending("ownerReceiptVerifyPending"),
    OwnerGatePaused("ownerGatePaused"),
    OwnerVerified("ownerVerified"),
    OwnerMaterializing("ownerMaterializing"),
    OwnerMaterialized("ownerMaterialized"),
    OwnerSecurityTerminal("ownerSecurityTerminal"),
    OwnerComplete("ownerComplete")
    ;

    companion object {
        /**
         * Passes the complete entries list and the "flow_phase" label to the shared generic
         * helper, which decides how an unmatched string is handled.
         */
        fun fromWire(value: String): DirectInviteRecoveryV3FlowPhase = fromWire(entries, value, "flow_phase")
    }
}
