/*
 * Stateless singleton marker, exposed by the planner file as an Any-typed provenance value.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3PlannerProvenance
