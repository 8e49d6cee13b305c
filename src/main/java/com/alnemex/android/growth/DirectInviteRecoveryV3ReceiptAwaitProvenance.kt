/*
 * Memberless singleton data object whose identity is the object itself.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3ReceiptAwaitProvenance
