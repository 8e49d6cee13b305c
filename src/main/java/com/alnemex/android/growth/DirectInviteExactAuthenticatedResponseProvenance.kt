/*
 * Internal singleton with no state, so every reference shares one identity.
 */
package com.alnemex.android.growth

internal data object DirectInviteExactAuthenticatedResponseProvenance
