/*
 * Lists the guarded mainnet prerequisites, each paired with a snake_case wire string. The order of
 * the entries is also the order in which readiness blockers are reported.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetPrerequisite(val wireValue: String) {
    FoundationGate("foundation_gate"),
    MainnetBuildGate("mainnet_build_gate"),
    PinnedReproducibleToolchain("pinned_reproducible_toolchain"),
    IndependentSecurityReview("independent_security_review"),
    TestnetRecoveryDrill("testnet_recovery_drill"),
    StableRpcIndexer("stable_rpc_indexer"),
    ProductionTrustRing("production_trust_ring"),
    SignedMonotoneTrustConfig("signed_monotone_trust_config"),
    SecureHighWaterMark("secure_high_water_mark"),
    LocalizedRiskConfirmations("localized_risk_confirmations"),
    RemoteFundingKillSwitch("remote_funding_kill_switch"),
    ExplicitUserApproval("explicit_user_approval"),
}
