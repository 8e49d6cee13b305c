/*
 * Declares a memberless singleton object, so all it offers is its single identity.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3LocalMaterializationProvenance
