/*
 * Holds one contract's backup material, including raw canonical JSON byte arrays. Because the data
 * class's generated equals compares those arrays by reference, the class adds content-based
 * comparison and deep copying for them.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupContractMaterial(
    val contractId: String,
    val instanceId: String,
    val template: ProgrammableBackupMaterialTemplate,
    val artifactId: String,
    val currentOutpoint: ProgrammableBackupOutpoint,
    val contractAddress: String,
    val contractValueSompi: Long,
    val status: String,
    val revision: Long,
    val updatedAtMillis: Long,
    val expectedTransactionId: String?,
    val lifecycleStateCanonicalJson: ByteArray,
    val recoveryExportCanonicalJson: ByteArray?,
    val watchtowerRegistrationCanonicalJson: ByteArray?,
) {
    /**
     * A plain copy() would share the same arrays with this instance, so each array is duplicated
     * with copyOf. Changing the bytes of one copy then leaves the other unchanged. Null optional
     * arrays stay null.
     */
    fun copyDetached(): ProgrammableBackupContractMaterial = copy(
        lifecycleStateCanonicalJson = lifecycleStateCanonicalJson.copyOf(),
        recoveryExportCanonicalJson = recoveryExportCanonicalJson?.copyOf(),
        watchtowerRegistrationCanonicalJson = watchtowerRegistrationCanonicalJson?.copyOf(),
    )

    /**
     * Compares every field, and compares the three JSON arrays byte by byte. Two instances with
     * equal bytes in separate arrays match here, even when == reports false.
     */
    fun contentEquals(other: ProgrammableBackupContractMaterial): Boolean =
        contractId == other.contractId &&
            instanceId == other.instanceId &&
            template == other.template &&
            artifactId == other.artifactId &&
            currentOutpoint == other.currentOutpoint &&
            contractAddress == other.contractAddress &&
            contractValueSompi == other.contractValueSompi &&
            status == other.status &&
            revision == other.revision &&
            updatedAtMillis == other.updatedAtMillis &&
            expectedTransactionId == other.expectedTransactionId &&
            lifecycleStateCanonicalJson.contentEquals(other.lifecycleStateCanonicalJson) &&
            recoveryExportCanonicalJson.contentEqualsNullable(other.recoveryExportCanonicalJson) &&
            watchtowerRegistrationCanonicalJson.contentEqualsNullable(other.watchtowerRegistrationCanonicalJson)

    /**
     * Checks only the four identifying fields. Material whose outpoint, status, revision or JSON
     * has changed still counts as the same contract.
     */
    fun hasSameStableIdentity(other: ProgrammableBackupContractMaterial): Boolean =
        contractId == other.contractId &&
            instanceId == other.instanceId &&
            template == other.template &&
            artifactId == other.artifactId
}
