/*
 * Holds a domain resolved to its owner address, with the inscription id if given.
 */
package com.alnemex.android.profile

data class KnsDomainResolution(
    val domain: String,
    val ownerAddress: String,
    val inscriptionId: String?,
)
