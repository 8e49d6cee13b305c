/*
 * Orders inactivity state entities by ascending nextCheckAtMillis, so the earliest scheduled check
 * comes first.
 */
package com.alnemex.android.wallet.inactivity

private class DueStatesNextCheckComparator : Comparator<InactivityStateEntity> {
    override fun compare(left: InactivityStateEntity, right: InactivityStateEntity): Int =
        compareValues(left.columns.nextCheckAtMillis, right.columns.nextCheckAtMillis)
}
