/*
 * Six fixed constants whose ordinals follow declaration order, so reordering them changes any
 * persisted ordinal values.
 */
package com.alnemex.android.push

enum class AlneMexPushIngressDuplicateReason {
    Physical,
    Semantic,
    InFlight,
    Quarantined,
    Capacity,
    MissingOwnerScope
}
