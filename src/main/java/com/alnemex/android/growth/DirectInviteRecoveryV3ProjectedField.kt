/*
 * A projected field is Missing, WrongType, or a typed Value.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3ProjectedField<out T> {
    data object Missing : DirectInviteRecoveryV3ProjectedField<Nothing>
    data object WrongType : DirectInviteRecoveryV3ProjectedField<Nothing>
    class Value<T>(val value: T) : DirectInviteRecoveryV3ProjectedField<T>
}
