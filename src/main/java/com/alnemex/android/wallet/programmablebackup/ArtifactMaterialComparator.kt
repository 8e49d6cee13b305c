/*
 * Orders artifact materials by artifactId alone via compareValues, so two materials with equal ids
 * compare as zero.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ArtifactMaterialComparator : Comparator<ProgrammableBackupArtifactMaterial> {
    override fun compare(
        left: ProgrammableBackupArtifactMaterial,
        right: ProgrammableBackupArtifactMaterial,
    ): Int = compareValues(left.artifactId, right.artifactId)
}
