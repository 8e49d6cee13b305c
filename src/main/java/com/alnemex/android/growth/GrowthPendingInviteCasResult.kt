/*
 * Gives the three outcomes of a pending invite update: Applied, Stale or Unavailable.
 */
package com.alnemex.android.growth

enum class GrowthPendingInviteCasResult { Applied, Stale, Unavailable }
