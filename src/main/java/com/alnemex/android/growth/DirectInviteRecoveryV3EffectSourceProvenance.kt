package com.alnemex.android.growth

/**
 * Declares an internal singleton with no members, so it can't be named outside its module.
 */
internal data object DirectInviteRecoveryV3EffectSourceProvenance
