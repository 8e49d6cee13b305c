/*
 * Chooses which registry addresses a balance scan should cover. Each registry record is
 * revalidated and checked against the root and the optional compartment scope, and both its
 * address and its derivation path must be unique. Each cached address key must then be canonical,
 * unique, in the same root and present among those records. Any breach throws a SourceInconsistent
 * exception through inconsistent instead of returning a partial list. Records that show any sign
 * of use, or that have cached data, are returned sorted by account, chain, index and address.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.WalletAddressRegistry

object WalletBalanceScanCandidateSelector {
    fun select(
        walletRootId: String,
        compartment: WalletBalanceCompartment? = null,
        records: List<WalletAddressEntity>,
        cachedAddresses: List<WalletBalanceCachedAddressKey> = emptyList()
    ): List<WalletAddressEntity> {
        walletRootId.requireCanonicalRoot()
        val registryAddresses = HashSet<String>(records.size)
        val registryPaths = HashSet<WalletAddressPath>(records.size)
        val canonicalRecords = records.map { record ->
            val canonical = validateRegistryRecord(record)
            // A record that validation would rewrite counts as inconsistent, so only records
            // already stored in canonical form pass.
            if (canonical != record) inconsistent("Registry record is not canonical")
            if (canonical.walletRootId != walletRootId) {
                inconsistent("Registry record crossed wallet root scope")
            }
            // A null compartment skips this check, so records from every compartment are accepted.
            if (compartment != null && canonical.compartment != compartment.persistedValue) {
                inconsistent("Registry record crossed compartment scope")
            }
            if (!registryAddresses.add(canonical.address)) {
                inconsistent("Registry contains a duplicate address")
            }
            val path = WalletAddressPath(
                derivationSchemeVersion = canonical.derivationSchemeVersion,
                account = canonical.account,
                chain = canonical.chain,
                addressIndex = canonical.addressIndex
            )
            // Two records with the same scheme version, account, chain and index are rejected even
            // when their addresses differ.
            if (!registryPaths.add(path)) {
                inconsistent("Registry contains a duplicate derivation path")
            }
            canonical
        }
        // Feeds both the duplicate check below and the final filter's membership test.
        val cachedAddressSet = HashSet<String>(cachedAddresses.size)
        cachedAddresses.forEach { entry ->
            entry.walletRootId.requireCanonicalRoot()
            entry.address.requireCanonicalAddress()
            if (entry.walletRootId != walletRootId) {
                inconsistent("Balance cache crossed wallet root scope")
            }
            if (!cachedAddressSet.add(entry.address)) {
                inconsistent("Balance cache contains a duplicate address")
            }
            // Each cached address must be among the registry addresses already checked, so one
            // stray cache entry fails the whole selection.
            if (entry.address !in registryAddresses) {
                inconsistent("Balance cache address is missing from the registry scope")
            }
        }
        // Only addresses that were ever in use, or already have cached balance data, are scanned.
        return canonicalRecords
            .asSequence()
            .filter { record ->
                record.state == "active" ||
                    record.state == "used" ||
                    record.activeForIdentity ||
                    record.activeForReceive ||
                    record.exposedToContacts ||
                    record.firstSeenAtMillis != null ||
                    record.lastUsedAtMillis != null ||
                    record.address in cachedAddressSet
            }
            .sortedWith(
                compareBy(
                    WalletAddressEntity::account,
                    WalletAddressEntity::chain,
                    WalletAddressEntity::addressIndex,
                    WalletAddressEntity::address
                )
            )
            .toList()
    }

    /**
     * Only IllegalArgumentException becomes SourceInconsistent; other exception types propagate
     * unchanged.
     */
    private fun validateRegistryRecord(record: WalletAddressEntity): WalletAddressEntity =
        try {
            WalletAddressRegistry.validated(record)
        } catch (e: IllegalArgumentException) {
            inconsistent("Registry record failed validation")
        }

    private fun String.requireCanonicalRoot() {
        try {
            validateWalletRootId(this)
        } catch (e: WalletBalanceValidationException) {
            inconsistent("Wallet root scope is not canonical")
        }
    }

    private fun String.requireCanonicalAddress() {
        try {
            validateAddress(this)
        } catch (e: WalletBalanceValidationException) {
            inconsistent("Cached wallet address is not canonical")
        }
    }

    /**
     * Key for the duplicate-path check; the address is left out, so distinct addresses sharing a
     * path still collide.
     */
    private data class WalletAddressPath(
        val derivationSchemeVersion: Int,
        val account: Int,
        val chain: Int,
        val addressIndex: Int
    )
}
