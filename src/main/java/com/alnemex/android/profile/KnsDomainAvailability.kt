/*
 * Reports whether a domain is available and whether it is reserved.
 */
package com.alnemex.android.profile

data class KnsDomainAvailability(
    val domain: String,
    val available: Boolean,
    val isReservedDomain: Boolean,
)
