/*
 * The two remote funding directives, each with its snake_case wire string.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetRemoteFundingDirective(
    val wireValue: String,
) {
    DisableNewFunding("disable_new_funding"),
    RequestNewFunding("request_new_funding"),
}
