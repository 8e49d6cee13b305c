/*
 * Abstracts fetching a nullable profile and quoting a raw domain string.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileInfo

interface WalletKnsV2ProfileProvider {
    suspend fun fetchProfile(): KnsProfileInfo?

    suspend fun quoteDomain(rawDomain: String): WalletKnsV2DomainQuote
}
