/*
 * Holds one artifact's identifying fields together with its canonical manifest, contract preimage,
 * redeem script and script public key bytes. Because the bytes live in mutable arrays,
 * copyDetached gives callers an independent copy. contentEquals and hashCode compare and hash
 * those arrays by their content, so instances built separately from the same bytes match.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupArtifactMaterial(
    val artifactId: String,
    val template: ProgrammableBackupMaterialTemplate,
    val artifactProfile: String,
    val variant: String,
    val templateHash: String,
    val contractScriptPublicKeyVersion: Int,
    val manifestCanonicalJson: ByteArray,
    val contractPreimageCanonicalJson: ByteArray,
    val redeemScript: ByteArray,
    val contractScriptPublicKey: ByteArray,
) {
    // Copies every byte array so the result shares no mutable state with this instance.
    fun copyDetached(): ProgrammableBackupArtifactMaterial = copy(
        manifestCanonicalJson = manifestCanonicalJson.copyOf(),
        contractPreimageCanonicalJson = contractPreimageCanonicalJson.copyOf(),
        redeemScript = redeemScript.copyOf(),
        contractScriptPublicKey = contractScriptPublicKey.copyOf(),
    )

    /**
     * Checks every field, including the four byte arrays element by element, so two separately
     * decoded instances with identical bytes are equal here.
     */
    fun contentEquals(other: ProgrammableBackupArtifactMaterial): Boolean =
        artifactId == other.artifactId &&
            template == other.template &&
            artifactProfile == other.artifactProfile &&
            variant == other.variant &&
            templateHash == other.templateHash &&
            contractScriptPublicKeyVersion == other.contractScriptPublicKeyVersion &&
            manifestCanonicalJson.contentEquals(other.manifestCanonicalJson) &&
            contractPreimageCanonicalJson.contentEquals(other.contractPreimageCanonicalJson) &&
            redeemScript.contentEquals(other.redeemScript) &&
            contractScriptPublicKey.contentEquals(other.contractScriptPublicKey)

    /**
     * Folds each field into the result with the multiplier 31, and hashes the arrays by content.
     * This way any two instances for which contentEquals is true get the same hash.
     */
    override fun hashCode(): Int {
        var result = artifactId.hashCode()
        result = 31 * result + template.hashCode()
        result = 31 * result + artifactProfile.hashCode()
        result = 31 * result + variant.hashCode()
        result = 31 * result + templateHash.hashCode()
        // The Int version is added directly as its own hash value.
        result = 31 * result + contractScriptPublicKeyVersion
        result = 31 * result + manifestCanonicalJson.contentHashCode()
        result = 31 * result + contractPreimageCanonicalJson.contentHashCode()
        result = 31 * result + redeemScript.contentHashCode()
        result = 31 * result + contractScriptPublicKey.contentHashCode()
        return result
    }
}
