/*
 * Identity state: Unknown hides the invite, Missing welcomes, Present recommends.
 */
package com.alnemex.android.growth

enum class GrowthGeneralInviteIdentityState { Unknown, Missing, Present }
