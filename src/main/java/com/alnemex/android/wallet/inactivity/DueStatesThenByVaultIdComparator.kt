/*
 * Wraps a primary comparator and breaks its ties by vaultId, giving a deterministic order for
 * entries the primary treats as equal.
 */
package com.alnemex.android.wallet.inactivity

private class DueStatesThenByVaultIdComparator(
    private val primary: Comparator<InactivityStateEntity>,
) : Comparator<InactivityStateEntity> {
    override fun compare(left: InactivityStateEntity, right: InactivityStateEntity): Int {
        // A nonzero primary result is returned at once; only ties fall through to the vault id.
        primary.compare(left, right).takeIf { it != 0 }?.let { return it }
        return compareValues(left.columns.vaultId, right.columns.vaultId)
    }
}
