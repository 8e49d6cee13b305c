/*
 * Compares by artifactId through compareValues after casting both sides. A null or a non-artifact
 * argument throws instead of being ordered.
 */
package com.alnemex.android.wallet.programmablebackup

// Orders artifact materials by artifact id.
class ExactRestoreStateArtifactIdComparator3<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = compareValues(
        (left as ProgrammableBackupArtifactMaterial).artifactId,
        (right as ProgrammableBackupArtifactMaterial).artifactId,
    )
}
