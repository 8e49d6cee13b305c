/*
 * Derives identifiers by joining a domain tag and labelled fields into newline-separated text,
 * then passing its UTF-8 bytes to programmableBackupSha256Hex.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.charset.StandardCharsets

internal object ProgrammableBackupMaterialIds {
    /**
     * Separate domain prefixes keep artifact and contract inputs distinct even when their field
     * text is similar.
     */
    private const val ArtifactIdDomain: String = "ALNEMEX_PROGRAMMABLE_BACKUP_ARTIFACT_V1"
    private const val ContractIdDomain: String = "ALNEMEX_PROGRAMMABLE_BACKUP_CONTRACT_V1"

    /**
     * Large fields (manifest, preimage, redeem script, script public key) enter as their own
     * digests. Changing any field, label, field order or the domain changes the ID.
     */
    fun artifactId(material: ProgrammableBackupArtifactMaterial): String =
        ArtifactIdDomain
            .plus("\ntemplate_id=")
            .plus(material.template.wireValue)
            .plus("\nartifact_profile=")
            .plus(material.artifactProfile)
            .plus("\nvariant=")
            .plus(material.variant)
            .plus("\ntemplate_hash=")
            .plus(material.templateHash)
            .plus("\nmanifest_sha256=")
            .plus(programmableBackupSha256Hex(material.manifestCanonicalJson))
            .plus("\ncontract_preimage_sha256=")
            .plus(programmableBackupSha256Hex(material.contractPreimageCanonicalJson))
            .plus("\nredeem_script_sha256=")
            .plus(programmableBackupSha256Hex(material.redeemScript))
            .plus("\ncontract_script_public_key_version=")
            .plus(material.contractScriptPublicKeyVersion.toString())
            .plus("\ncontract_script_public_key_sha256=")
            .plus(programmableBackupSha256Hex(material.contractScriptPublicKey))
            .toByteArray(StandardCharsets.UTF_8)
            .let(::programmableBackupSha256Hex)

    /**
     * Depends only on the root, template and instance, not on contract contents, so editing a
     * contract keeps its ID.
     */
    fun contractId(
        walletRootId: String,
        template: ProgrammableBackupMaterialTemplate,
        instanceId: String,
    ): String =
        ContractIdDomain
            .plus("\nwallet_root_id=")
            .plus(walletRootId)
            .plus("\ntemplate_id=")
            .plus(template.wireValue)
            .plus("\ninstance_id=")
            .plus(instanceId)
            .toByteArray(StandardCharsets.UTF_8)
            .let(::programmableBackupSha256Hex)
}
