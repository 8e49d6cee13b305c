/*
 * Orders WalletPrivacyCluster values by clusterId alone, in natural string order, so clusters
 * sharing an id compare as equal.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.wallet.privacy.WalletPrivacyCluster

private class WalletPrivateSendPlannerCanonicalOrderingComparator<T> : Comparator<WalletPrivacyCluster> {
    override fun compare(o1: WalletPrivacyCluster, o2: WalletPrivacyCluster): Int = compareValues(o1.clusterId, o2.clusterId)
}
