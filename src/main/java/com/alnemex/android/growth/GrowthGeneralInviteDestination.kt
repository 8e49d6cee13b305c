/*
 * Screens an invite link can open; Hidden means none.
 */
package com.alnemex.android.growth

enum class GrowthGeneralInviteDestination { Hidden, Welcome, Recommendation }
