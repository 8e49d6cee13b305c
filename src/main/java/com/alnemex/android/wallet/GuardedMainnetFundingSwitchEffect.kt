/*
 * Defines two effect values, each paired with the snake_case string used on the wire.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetFundingSwitchEffect(val wireValue: String) {
    BlocksWhenActive("blocks_when_active"),
    UnaffectedRequiresIndependentAuthorization("unaffected_requires_independent_authorization"),
}
