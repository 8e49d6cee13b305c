/*
 * Carries a domain's full name, inscription id and status text.
 */
package com.alnemex.android.profile

data class KnsDomainInfo(
    val fullName: String,
    val inscriptionId: String,
    val status: String,
)
