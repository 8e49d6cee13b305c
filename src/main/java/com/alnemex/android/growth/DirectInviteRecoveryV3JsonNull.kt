/*
 * Single shared JSON null value that has no fields.
 */
package com.alnemex.android.growth

data object DirectInviteRecoveryV3JsonNull : DirectInviteRecoveryV3JsonValue
