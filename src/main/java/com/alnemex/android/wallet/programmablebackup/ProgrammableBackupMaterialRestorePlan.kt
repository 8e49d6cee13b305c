/*
 * Counts of artifacts and contracts missing for a restore. Negative counts fail at construction,
 * and isExact holds only when both are zero.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupMaterialRestorePlan(
    val missingArtifactCount: Int,
    val missingContractCount: Int,
) {
    init {
        require(missingArtifactCount >= 0)
        require(missingContractCount >= 0)
    }

    val isExact: Boolean
        get() = missingArtifactCount == 0 && missingContractCount == 0
}
