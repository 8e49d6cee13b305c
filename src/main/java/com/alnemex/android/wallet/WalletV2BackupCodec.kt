/*
 * Turns wallet backup bundles into JSON and back. It checks every bundle against schema-version
 * rules, size caps and cross-record consistency in both directions. `encode` runs `validated`
 * before writing anything. `decode` enforces the count caps while it reads the arrays, builds the
 * bundle and then passes it through the same `validated`. A decoded bundle therefore has the same
 * normalization and ordering as one about to be encoded. Failures surface as `JSONException` from
 * the org.json getters or as `IllegalArgumentException` from `require`, `requireNotNull` and
 * `UUID.fromString`.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object WalletV2BackupCodec {
    /**
     * The accepted schema range is 1 through 4. Receive state first becomes allowed at 2 and
     * experimental activation at 3, so each gate is a simple comparison against `schemaVersion`.
     */
    const val minimumSchemaVersion = 1
    const val experimentalActivationSchemaVersion = 3
    const val communicationStateSchemaVersion = 2
    const val currentSchemaVersion = 4
    /**
     * The per-wallet and total address caps are equal, so one wallet may use the whole budget
     * while the total still bounds the bundle.
     */
    const val maximumWalletCount = 128
    const val maximumAddressCountPerWallet = 10_000
    const val maximumTotalAddressCount = 10_000

    /**
     * Validation runs first, so invalid bundles throw before any JSON is built, and the output
     * uses lowercased ids and networks with wallets and addresses in sorted order.
     */
    fun encode(bundle: WalletV2BackupBundle): JSONObject {
        val source = validated(bundle)
        return JSONObject()
            .put("schemaVersion", source.schemaVersion)
            .put("exportedAtMillis", source.exportedAtMillis)
            .put(
                "wallets",
                JSONArray(
                    source.wallets.map { wallet ->
                        JSONObject()
                            .put("root", rootToJson(wallet.root))
                            .put("addresses", JSONArray(wallet.addresses.map(::addressToJson)))
                            .apply {
                                // Null optional wallet fields are left out entirely rather than
                                // written as JSON null. `decode` treats an absent key and an
                                // explicit null the same way.
                                wallet.privateReceiveRotationEnabled?.let {
                                    put("privateReceiveRotationEnabled", it)
                                }
                                wallet.communicationReceiveState?.let { state ->
                                    put("communicationReceiveState", receiveStateToJson(state))
                                }
                                wallet.experimentalActivation?.let { activation ->
                                    put(
                                        "experimentalActivation",
                                        WalletV2ExperimentalActivationJsonCodec.encode(activation),
                                    )
                                }
                                wallet.advanced?.let { advanced ->
                                    put("advanced", WalletV2AdvancedBackupCodec.encode(advanced))
                                }
                            }
                    },
                ),
            )
    }

    fun decode(json: JSONObject): WalletV2BackupBundle {
        val schemaVersion = json.getInt("schemaVersion")
        val walletsJson = json.getJSONArray("wallets")
        // The wallet count is checked before any wallet is parsed, so an oversized array is
        // rejected without doing per-wallet work.
        require(walletsJson.length() <= maximumWalletCount)
        var declaredWalletAddressTotal = 0
        val wallets = buildList {
            repeat(walletsJson.length()) { walletIndex ->
                val walletJson = walletsJson.getJSONObject(walletIndex)
                val addressesJson = walletJson.getJSONArray("addresses")
                require(addressesJson.length() <= maximumAddressCountPerWallet)
                // This running total is checked before the wallet's addresses are parsed. For
                // example, wallets holding 6,000 and then 5,000 addresses reach 11,000 at the
                // second wallet and fail before its 5,000 entries are read.
                declaredWalletAddressTotal += addressesJson.length()
                require(declaredWalletAddressTotal <= maximumTotalAddressCount)
                val root = rootFromJson(walletJson.getJSONObject("root"))
                val addresses = buildList {
                    repeat(addressesJson.length()) { index ->
                        add(addressFromJson(addressesJson.getJSONObject(index)))
                    }
                }
                // An absent key or an explicit JSON null both yield null, which mirrors how
                // `encode` omits null fields.
                val privateReceiveRotationEnabled =
                    if (walletJson.has("privateReceiveRotationEnabled") &&
                        !walletJson.isNull("privateReceiveRotationEnabled")
                    ) {
                        walletJson.getBoolean("privateReceiveRotationEnabled")
                    } else {
                        null
                    }
                val communicationReceiveState =
                    if (
                        walletJson.has("communicationReceiveState") &&
                        !walletJson.isNull("communicationReceiveState")
                    ) {
                        receiveStateFromJson(
                            walletJson.getJSONObject("communicationReceiveState"),
                        )
                    } else {
                        null
                    }
                val experimentalActivation =
                    if (
                        walletJson.has("experimentalActivation") &&
                        !walletJson.isNull("experimentalActivation")
                    ) {
                        WalletV2ExperimentalActivationJsonCodec.decode(
                            walletJson.getJSONObject("experimentalActivation"),
                        )
                    } else {
                        null
                    }
                val advanced =
                    if (
                        walletJson.has("advanced") &&
                        !walletJson.isNull("advanced")
                    ) {
                        WalletV2AdvancedBackupCodec.decode(
                            walletJson.getJSONObject("advanced"),
                        )
                    } else {
                        null
                    }
                add(
                    WalletV2BackupWallet(
                        root = root,
                        addresses = addresses,
                        privateReceiveRotationEnabled = privateReceiveRotationEnabled,
                        communicationReceiveState = communicationReceiveState,
                        experimentalActivation = experimentalActivation,
                        advanced = advanced,
                    ),
                )
            }
        }
        // Everything is parsed before validation, so a well-formed but inconsistent backup is
        // rejected as a whole rather than being partly restored.
        return validated(
            WalletV2BackupBundle(
                schemaVersion = schemaVersion,
                exportedAtMillis = json.getLong("exportedAtMillis"),
                wallets = wallets,
            ),
        )
    }

    /**
     * Checks and normalizes a bundle and returns a copy. The three sets below span all wallets, so
     * wallet ids, legacy addresses and address strings must each be unique across the whole
     * bundle, not just within one wallet.
     */
    fun validated(bundle: WalletV2BackupBundle): WalletV2BackupBundle {
        require(bundle.schemaVersion in minimumSchemaVersion..currentSchemaVersion)
        require(bundle.exportedAtMillis >= 0)
        require(bundle.wallets.size <= maximumWalletCount)
        require(bundle.wallets.sumOf { it.addresses.size } <= maximumTotalAddressCount)
        val walletIds = mutableSetOf<String>()
        val legacyAddresses = mutableSetOf<String>()
        val restoredAddresses = mutableSetOf<String>()
        val validatedWallets = bundle.wallets.map { wallet ->
            require(wallet.addresses.size <= maximumAddressCountPerWallet)
            // `UUID.fromString` throws on malformed input. Converting back through
            // `toString().lowercase()` yields the canonical lowercase form, so an uppercase id is
            // accepted and normalized.
            val walletRootId = UUID.fromString(wallet.root.walletRootId).toString().lowercase()
            val legacyAddress = wallet.root.legacyAddress.trim().lowercase()
            val network = wallet.root.network.trim().lowercase()
            // The prefix is chosen before the network is checked. Any value other than "testnet"
            // picks "kaspa:", and the next line rejects anything that is neither mainnet nor
            // testnet.
            val expectedPrefix = if (network == "testnet") "kaspatest:" else "kaspa:"
            require(network == "mainnet" || network == "testnet")
            require(legacyAddress.startsWith(expectedPrefix))
            require(wallet.root.derivationSchemeVersion == 1)
            require(wallet.root.createdAtMillis >= 0)
            // `Set.add` returns false for a value already present, so a repeated id, legacy
            // address or path fails the `require`.
            require(walletIds.add(walletRootId))
            require(legacyAddresses.add(legacyAddress))
            val root = wallet.root.copy(
                walletRootId = walletRootId,
                legacyAddress = legacyAddress,
                network = network,
            )
            // These sets are per wallet. `restoredAddresses` is bundle-wide, so the same address
            // string in two wallets also fails.
            val walletAddressStrings = mutableSetOf<String>()
            val walletPathKeys = mutableSetOf<String>()
            // Each record is compared with the normalized root id and network. The result is
            // sorted by account, chain, index and then address, so the output order does not
            // depend on input order.
            val validatedAddresses = wallet.addresses.map { address ->
                val validatedAddress = WalletAddressRegistry.validated(address)
                require(validatedAddress.walletRootId == walletRootId)
                require(validatedAddress.network == network)
                require(walletAddressStrings.add(validatedAddress.address))
                require(restoredAddresses.add(validatedAddress.address))
                // The path key has the form "account/chain/index", for example "0/1/5". Two
                // records at the same derivation path are rejected even when their address strings
                // differ.
                require(
                    walletPathKeys.add(
                        "${validatedAddress.account}/${validatedAddress.chain}/${validatedAddress.addressIndex}",
                    ),
                )
                validatedAddress
            }.sortedWith(
                compareBy(
                    { it.account },
                    { it.chain },
                    { it.addressIndex },
                    { it.address },
                ),
            )
            // Schema 1 stores no receive state or activation, so the identity addresses alone must
            // be unambiguous. A stored receive state is never derived for these wallets.
            val communicationReceiveState = if (bundle.schemaVersion == minimumSchemaVersion) {
                require(wallet.communicationReceiveState == null)
                require(wallet.experimentalActivation == null)
                require(isUnambiguousSchemaOneIdentity(validatedAddresses))
                null
            } else {
                // The else branch covers versions 2 to 4 only, because of the range check at the
                // top. The receive state must match the single active identity address, or be null
                // when no identity is active.
                require(bundle.schemaVersion >= communicationStateSchemaVersion)
                validatedReceiveState(
                    state = wallet.communicationReceiveState,
                    root = root,
                    addresses = validatedAddresses,
                )
            }
            // Activation data is rejected below schema 3. From schema 3 on it is optional and,
            // when present, is validated against the normalized wallet id.
            val experimentalActivation = when {
                bundle.schemaVersion < experimentalActivationSchemaVersion -> {
                    require(wallet.experimentalActivation == null)
                    null
                }

                else -> wallet.experimentalActivation?.validated(walletRootId)
            }
            // The schema-dependent rules for advanced data sit in `WalletV2AdvancedBackupCodec`.
            // Whatever it returns must belong to this wallet's id and network.
            val advanced =
                WalletV2AdvancedBackupCodec.requireAdvancedForWalletSchema(
                    walletSchemaVersion = bundle.schemaVersion,
                    advanced = wallet.advanced,
                )?.also { backup ->
                    require(backup.walletRootId == walletRootId)
                    require(backup.network == network)
                }
            // `privateReceiveRotationEnabled` is copied through without any checks.
            WalletV2BackupWallet(
                root = root,
                addresses = validatedAddresses,
                privateReceiveRotationEnabled = wallet.privateReceiveRotationEnabled,
                communicationReceiveState = communicationReceiveState,
                experimentalActivation = experimentalActivation,
                advanced = advanced,
            )
        }
        // Legacy addresses are unique by this point, so sorting on them gives a fixed wallet
        // order.
        return bundle.copy(
            wallets = validatedWallets.sortedBy { it.root.legacyAddress },
        )
    }

    /**
     * Writes the root fields as stored. After `validated` these are already lowercased.
     */
    private fun rootToJson(root: WalletRootMetadata): JSONObject =
        JSONObject()
            .put("walletRootId", root.walletRootId)
            .put("derivationSchemeVersion", root.derivationSchemeVersion)
            .put("legacyAddress", root.legacyAddress)
            .put("network", root.network)
            .put("createdAtMillis", root.createdAtMillis)

    /**
     * Every root field is required, and a missing key or wrong type throws `JSONException`.
     */
    private fun rootFromJson(json: JSONObject): WalletRootMetadata =
        WalletRootMetadata(
            walletRootId = json.getString("walletRootId"),
            derivationSchemeVersion = json.getInt("derivationSchemeVersion"),
            legacyAddress = json.getString("legacyAddress"),
            network = json.getString("network"),
            createdAtMillis = json.getLong("createdAtMillis"),
        )

    /**
     * Nullable fields go through `putNullable`, so each key is always present in the output,
     * holding either a value or JSON null.
     */
    private fun addressToJson(address: WalletAddressEntity): JSONObject =
        JSONObject()
            .put("walletRootId", address.walletRootId)
            .put("address", address.address)
            .put("publicKeyHex", address.publicKeyHex)
            .put("network", address.network)
            .put("derivationSchemeVersion", address.derivationSchemeVersion)
            .put("account", address.account)
            .put("chain", address.chain)
            .put("addressIndex", address.addressIndex)
            .put("compartment", address.compartment)
            .put("role", address.role)
            .putNullable("label", address.label)
            .put("state", address.state)
            .put("activeForIdentity", address.activeForIdentity)
            .put("activeForReceive", address.activeForReceive)
            .put("exposedToContacts", address.exposedToContacts)
            .putNullable("clusterId", address.clusterId)
            .put("createdAtMillis", address.createdAtMillis)
            .putNullable("firstSeenAtMillis", address.firstSeenAtMillis)
            .putNullable("lastUsedAtMillis", address.lastUsedAtMillis)
            .putNullable("lastScannedAtMillis", address.lastScannedAtMillis)

    /**
     * Non-null entity fields use strict getters. Only the fields `addressToJson` may write as null
     * are read with the optional helpers.
     */
    private fun addressFromJson(json: JSONObject): WalletAddressEntity =
        WalletAddressEntity(
            walletRootId = json.getString("walletRootId"),
            address = json.getString("address"),
            publicKeyHex = json.getString("publicKeyHex"),
            network = json.getString("network"),
            derivationSchemeVersion = json.getInt("derivationSchemeVersion"),
            account = json.getInt("account"),
            chain = json.getInt("chain"),
            addressIndex = json.getInt("addressIndex"),
            compartment = json.getString("compartment"),
            role = json.getString("role"),
            label = json.optionalString("label"),
            state = json.getString("state"),
            activeForIdentity = json.getBoolean("activeForIdentity"),
            activeForReceive = json.getBoolean("activeForReceive"),
            exposedToContacts = json.getBoolean("exposedToContacts"),
            clusterId = json.optionalString("clusterId"),
            createdAtMillis = json.getLong("createdAtMillis"),
            firstSeenAtMillis = json.optionalLong("firstSeenAtMillis"),
            lastUsedAtMillis = json.optionalLong("lastUsedAtMillis"),
            lastScannedAtMillis = json.optionalLong("lastScannedAtMillis"),
        )

    /**
     * Only the grace fields can be null. The other receive-state fields are always written.
     */
    private fun receiveStateToJson(
        state: WalletCommunicationReceiveStateEntity,
    ): JSONObject =
        JSONObject()
            .put("walletRootId", state.walletRootId)
            .put("network", state.network)
            .put("currentAddress", state.currentAddress)
            .putNullable("graceAddress", state.graceAddress)
            .putNullable("graceUntilMillis", state.graceUntilMillis)
            .put("sequence", state.sequence)
            .put("updatedAtMillis", state.updatedAtMillis)

    /**
     * Grace fields come back as null when they are absent or JSON null. Whether the two are paired
     * is checked later, in `validatedReceiveState`.
     */
    private fun receiveStateFromJson(
        json: JSONObject,
    ): WalletCommunicationReceiveStateEntity =
        WalletCommunicationReceiveStateEntity(
            walletRootId = json.getString("walletRootId"),
            network = json.getString("network"),
            currentAddress = json.getString("currentAddress"),
            graceAddress = json.optionalString("graceAddress"),
            graceUntilMillis = json.optionalLong("graceUntilMillis"),
            sequence = json.getLong("sequence"),
            updatedAtMillis = json.getLong("updatedAtMillis"),
        )

    // Schema 1 carries no receive state, so the identity addresses alone must
    // leave at most one valid active identity and no retired used identity.
    private fun isUnambiguousSchemaOneIdentity(
        addresses: List<WalletAddressEntity>,
    ): Boolean {
        // An address that passes `isCommunicationIdentity` and is not active for identity, but is
        // in state "used", counts as a retired identity. Under schema 1 there is no grace slot to
        // explain one, so its presence makes the wallet ambiguous.
        val identities = addresses.filter(::isCommunicationIdentity)
        val activeIdentities = identities.filter { it.activeForIdentity }
        return activeIdentities.size <= 1 &&
            activeIdentities.all(::isActiveCommunicationIdentity) &&
            identities.none { it.state == "used" && !it.activeForIdentity }
    }

    /**
     * A receive state is required exactly when one identity address is active for identity, and it
     * must point at that address. With no active identity, the state must be null.
     */
    private fun validatedReceiveState(
        state: WalletCommunicationReceiveStateEntity?,
        root: WalletRootMetadata,
        addresses: List<WalletAddressEntity>,
    ): WalletCommunicationReceiveStateEntity? {
        val identities = addresses.filter(::isCommunicationIdentity)
        val activeIdentities = identities.filter { it.activeForIdentity }
        require(activeIdentities.size <= 1)
        val activeIdentity = activeIdentities.singleOrNull()
        // Without an active identity there can be no state and no retired used identity. A retired
        // one could only be justified as a grace address, which needs a state to hold it.
        if (activeIdentity == null) {
            require(state == null)
            require(identities.none { it.state == "used" && !it.activeForIdentity })
            return null
        }
        requireNotNull(state)
        // Unlike the root id, the state's id is not normalized. It must already be in canonical
        // lowercase UUID form, or this comparison fails.
        require(UUID.fromString(state.walletRootId).toString().lowercase() == state.walletRootId)
        require(state.walletRootId == root.walletRootId)
        require(state.network == root.network)
        // The current address is checked to be trimmed and lowercase, but it is not rewritten.
        require(state.currentAddress == state.currentAddress.trim().lowercase())
        requireCanonicalReceiveAddress(
            address = state.currentAddress,
            network = state.network,
        )
        require(state.currentAddress == activeIdentity.address)
        require(state.sequence >= 0)
        require(state.updatedAtMillis > 0)
        // The grace address and its deadline must be both set or both null.
        require((state.graceAddress == null) == (state.graceUntilMillis == null))
        require(state.graceAddress == null || state.graceAddress != state.currentAddress)
        require(
            state.graceUntilMillis == null ||
                state.graceUntilMillis > 0,
        )
        // This is the same condition used for schema 1: the active identity may be "active" or
        // "used", must be marked active for identity, and must be neither receive-active nor
        // exposed to contacts.
        require(isActiveCommunicationIdentity(activeIdentity))
        // The grace address must be a retired identity address of this wallet.
        state.graceAddress?.let { graceAddress ->
            requireCanonicalReceiveAddress(
                address = graceAddress,
                network = state.network,
            )
            // The grace address is looked up only among this wallet's records, so an address from
            // another wallet in the bundle is not found and fails.
            val grace = addresses.firstOrNull { it.address == graceAddress }
            requireNotNull(grace)
            require(isCommunicationIdentity(grace))
            require(grace.state == "used")
            require(!grace.activeForIdentity)
            require(!grace.activeForReceive)
            require(!grace.exposedToContacts)
        }
        return state
    }

    /**
     * The address must decode as a pubkey-type address whose prefix matches the network. A decode
     * result of null makes `parsed?.type` null, so the check fails.
     */
    private fun requireCanonicalReceiveAddress(
        address: String,
        network: String,
    ) {
        // Only "mainnet" maps to "kaspa". Callers pass a network that the root check has already
        // limited to mainnet or testnet.
        val prefix = if (network == "mainnet") "kaspa" else "kaspatest"
        val parsed = KaspaAddress.decode(address)
        require(parsed?.type == KaspaAddressType.PubKey && parsed.hrp == prefix)
    }

    /**
     * Membership in the identity branch needs all four fields to match: account, chain and role
     * from `WalletCommunicationAddressBranch.Identity`, plus the literal compartment "identity".
     */
    private fun isCommunicationIdentity(record: WalletAddressEntity): Boolean =
        record.account == WalletCommunicationAddressBranch.Identity.account &&
            record.chain == WalletCommunicationAddressBranch.Identity.chain &&
            record.compartment == "identity" &&
            record.role == WalletCommunicationAddressBranch.Identity.role

    private fun isActiveCommunicationIdentity(record: WalletAddressEntity): Boolean =
        isCommunicationIdentity(record) &&
            (record.state == "active" || record.state == "used") &&
            record.activeForIdentity &&
            !record.activeForReceive &&
            !record.exposedToContacts

    /**
     * org.json's `put` with a null value removes the key, so `JSONObject.NULL` is stored instead
     * to keep the key present.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    /**
     * `isNull` is true for a missing key as well as an explicit null, so older or trimmed JSON
     * without the key reads as null instead of throwing.
     */
    private fun JSONObject.optionalString(name: String): String? =
        if (isNull(name)) null else getString(name)

    private fun JSONObject.optionalLong(name: String): Long? =
        if (isNull(name)) null else getLong(name)
}
