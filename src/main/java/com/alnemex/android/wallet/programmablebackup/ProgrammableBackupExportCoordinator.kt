package com.alnemex.android.wallet.programmablebackup

import org.json.JSONObject

/**
 * Order-insensitive equality: both sides are sorted by id before pairwise contentEquals, so the
 * same items in another order still match.
 */
private fun batchContentEquals(
    left: ProgrammableBackupMaterialBatch,
    right: ProgrammableBackupMaterialBatch,
): Boolean {
    // Sizes are checked first because zip stops at the shorter list and would ignore extra items.
    if (
        left.walletRootId != right.walletRootId ||
        left.network != right.network ||
        left.artifacts.size != right.artifacts.size ||
        left.contracts.size != right.contracts.size
    ) {
        return false
    }
    val leftArtifacts = left.artifacts.sortedWith(compareBy { it.artifactId })
    val rightArtifacts = right.artifacts.sortedWith(compareBy { it.artifactId })
    if (leftArtifacts.zip(rightArtifacts).any { (leftItem, rightItem) -> !leftItem.contentEquals(rightItem) }) return false
    val leftContracts = left.contracts.sortedWith(compareBy { it.contractId })
    val rightContracts = right.contracts.sortedWith(compareBy { it.contractId })
    return leftContracts.zip(rightContracts).none { (leftItem, rightItem) -> !leftItem.contentEquals(rightItem) }
}

/**
 * Collects only top-level keys.
 */
private fun JSONObject.namesSet(): Set<String> = buildSet {
    val iterator = keys()
    while (iterator.hasNext()) add(iterator.next())
}

/**
 * Rejects a value of another JSON type instead of coercing it; a missing key throws from get.
 */
private fun JSONObject.strictString(key: String): String {
    return get(key) as? String ?: exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
}

/**
 * A number that org.json did not parse as Int, such as 1.5, is rejected.
 */
private fun JSONObject.strictInt(key: String): Int {
    return get(key) as? Int ?: exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
}

private fun JSONObject.strictBoolean(key: String): Boolean {
    return get(key) as? Boolean ?: exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
}

private fun exportFailure(failure: ProgrammableBackupExportFailure): Nothing {
    throw ProgrammableBackupExportException(failure)
}
