/*
 * Lists the send source kinds, each carrying a fixed lowercase string value.
 */
package com.alnemex.android.wallet.send

enum class WalletPrivateSendSourceKind(val persistedValue: String) {
    SingleAddress("single_address"),
    SingleCluster("single_cluster"),
    ApprovedMerge("approved_merge"),
    Sweep("sweep"),
}
