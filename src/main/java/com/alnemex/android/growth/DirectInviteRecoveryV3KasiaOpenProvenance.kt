/*
 * Declares one stateless data object that has no members.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3KasiaOpenProvenance
