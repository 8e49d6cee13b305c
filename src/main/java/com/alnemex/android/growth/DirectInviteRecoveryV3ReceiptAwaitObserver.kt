/*
 * Single-method callback receiving a receipt network projection tagged BeforeNetwork or
 * AfterNetwork.
 */
package com.alnemex.android.growth

internal fun interface DirectInviteRecoveryV3ReceiptAwaitObserver {
    enum class Point { BeforeNetwork, AfterNetwork }

    fun observe(
        point: Point,
        source: DirectInviteRecoveryV3ReceiptNetworkProjection,
    )
}
