/*
 * Carries string identifiers for wallet root, network, artifact and template, an integer script
 * public key version, and four SHA-256 text fields, one per artifact material.
 */
package com.alnemex.android.wallet.programmablebackup

internal data class ProgrammableBackupArtifactPrivateMetadata(
    val walletRootId: String,
    val network: String,
    val artifactId: String,
    val templateId: String,
    val artifactProfile: String,
    val variant: String,
    val templateHash: String,
    val contractScriptPublicKeyVersion: Int,
    val manifestSha256: String,
    val contractPreimageSha256: String,
    val redeemScriptSha256: String,
    val contractScriptPublicKeySha256: String,
)
