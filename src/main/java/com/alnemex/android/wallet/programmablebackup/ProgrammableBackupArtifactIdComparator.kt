/*
 * Orders artifact materials ascending by artifactId, using the natural ordering of that id.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupArtifactIdComparator : Comparator<ProgrammableBackupArtifactMaterial> {
    /**
     * Returns zero when both ids are equal.
     */
    override fun compare(
        left: ProgrammableBackupArtifactMaterial,
        right: ProgrammableBackupArtifactMaterial,
    ): Int = compareValues(left.artifactId, right.artifactId)
}
