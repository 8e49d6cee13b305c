/*
 * Names the three continuations the ready-action policy can choose, in its priority order.
 */
package com.alnemex.android.growth

enum class GrowthIdentityReadyContinuation { PendingInvite, Gift, Complete }
