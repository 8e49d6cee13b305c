package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.ledger.AcquisitionLot
import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import com.alnemex.android.wallet.ledger.PaymentExactDecimal
import com.alnemex.android.wallet.ledger.PaymentLedgerSettlement
import java.math.BigInteger
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Turns the advanced wallet backup sections to and from JSON and checks their shape and canonical form.
object WalletV2AdvancedBackupCodec {
    private const val MaxTransactions = 100_000
    private const val MaxLedgerIntents = 10_000
    private const val MaxLedgerEvents = 50_000
    private const val MaxLedgerRevisions = 100_000
    private const val MaxValuationRecords = 50_000
    private const val MaxValuationRevisions = 100_000
    private const val MaxIdentityContacts = 256
    private const val MaxIdentityHistory = 2_048
    private const val MaxIdentityDeliveryCheckpoints = 2_048

    private val SectionKeys = setOf("schemaVersion", "walletRootId", "network")

    /**
     * The unit price is rebuilt from its stored coefficient and scale. The other fields pass
     * through in constructor order.
     */
    private fun acquisitionLot(row: PaymentAcquisitionLotEntity): AcquisitionLot = AcquisitionLot(
        row.lotId, row.walletRootId, row.eventId, row.quoteCurrency,
        row.valuationId, row.valuationRevisionSha256,
        PaymentExactDecimal(row.unitPriceCoefficient, row.unitPriceScale), row.amountSompi,
        row.remainingSompi, row.acquiredAtMillis,
    )

    private fun canonicalRoot(value: String): String {
        val canonical = canonicalUuid(value)
        // UUID.fromString also accepts uppercase and shortened groups. Demanding equality with the
        // re-rendered form rejects any spelling but the lowercase 36-character one.
        require(canonical == value)
        return canonical
    }

    /**
     * Lowercasing uses Locale.US, so the result never depends on the device locale.
     */
    private fun canonicalUuid(value: String): String =
        UUID.fromString(value).toString().lowercase(Locale.US)

    private fun canonicalNetwork(value: String): String {
        require(value == "mainnet" || value == "testnet")
        return value
    }

    private fun kaspaNetwork(value: String): KaspaNetwork = when (value) {
        "mainnet" -> KaspaNetwork.Mainnet
        "testnet" -> KaspaNetwork.Testnet
        else -> throw IllegalArgumentException("Unsupported network")
    }

    private fun coreNetwork(value: String): CoreNetwork = when (value) {
        "mainnet" -> CoreNetwork.Mainnet
        "testnet" -> CoreNetwork.Testnet
        else -> throw IllegalArgumentException("Unsupported network")
    }

    /**
     * Lowercasing the enum name gives "mainnet" or "testnet", the same strings kaspaNetwork
     * accepts, so the name round-trips.
     */
    private fun KaspaNetwork.persistedName(): String = name.lowercase(Locale.US)

    /**
     * This is a linear scan in declaration order where the first matching wire name wins. An
     * unknown value throws.
     */
    private inline fun <reified T : Enum<T>> enumByWire(value: String, wire: (T) -> String): T =
        enumValues<T>().firstOrNull { wire(it) == value }
            ?: throw IllegalArgumentException("Unsupported enum value")

    private fun checkedSum(values: List<Long>): Long {
        var total = 0L
        for (value in values) {
            // addExact throws ArithmeticException on Long overflow instead of wrapping. An empty
            // list sums to 0.
            total = Math.addExact(total, value)
        }
        return total
    }

    private fun ledgerSettlement(total: Long, expected: Long?): PaymentLedgerSettlement = when {
        // With no expected amount, the settlement is NotApplicable whatever the total is.
        expected == null -> PaymentLedgerSettlement.NotApplicable
        total < expected -> PaymentLedgerSettlement.Partial
        total == expected -> PaymentLedgerSettlement.Settled
        else -> PaymentLedgerSettlement.Overpaid
    }

    // Sums costs that share one scale; the running total may not exceed 38 characters.
    private fun exactCostTotal(costs: List<PaymentExactDecimal>, outputScale: Int): PaymentExactDecimal {
        // Mixed scales would make adding raw coefficients meaningless, so every cost must already
        // use the output scale.
        require(outputScale in 0..18)
        require(costs.all { it.scale == outputScale })
        var total = BigInteger.ZERO
        for (cost in costs) {
            total = total.add(BigInteger(cost.coefficient))
            // The cap is checked after every addition, so an over-long running total fails even if
            // later negative terms would shrink it. A minus sign counts toward the 38: 10^38 - 1
            // passes, but 10^38 with 39 digits fails. An empty list yields "0".
            require(total.toString().length <= 38)
        }
        return PaymentExactDecimal(total.toString(), outputScale)
    }

    private fun <T, K> requireUnique(values: List<T>, key: (T) -> K) {
        // Duplicates show up as a smaller set. This relies on equals and hashCode of the key type.
        require(values.map(key).toSet().size == values.size)
    }

    private fun base64Url(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    // Accepts only non-empty, unpadded base64url that re-encodes to the same text.
    private fun decodeBase64Url(value: String, maximumBytes: Int): ByteArray {
        require(value.isNotEmpty())
        require('=' !in value)
        // Checking characters first makes stray symbols or whitespace fail here, before the
        // decoder runs.
        require(value.all { it.isLetterOrDigit() || it == '-' || it == '_' })
        val bytes = Base64.getUrlDecoder().decode(value)
        // An empty string was already rejected, but input such as a single character can still
        // decode to nothing or fail. This also enforces the size cap.
        require(bytes.isNotEmpty() && bytes.size <= maximumBytes)
        // Two texts that differ only in the unused low bits of the last character decode to the
        // same bytes. Requiring the round trip leaves exactly one accepted text per byte array.
        require(base64Url(bytes) == value)
        return bytes
    }

    private fun encodeLedger(value: WalletV2PaymentLedgerBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("intents", JSONArray(value.intents.map(::ledgerIntentJson)))
            .put("events", JSONArray(value.events.map(::ledgerEventJson)))
            .put("transactionBindings", JSONArray(value.transactionBindings.map(::ledgerBindingJson)))
            .put("revisions", JSONArray(value.revisions.map(::ledgerRevisionJson)))

    private fun decodeLedger(value: JSONObject): WalletV2PaymentLedgerBackup {
        // The section must carry exactly these keys, the shared header plus the four ledger
        // arrays.
        value.requireKeys(SectionKeys + setOf("intents", "events", "transactionBindings", "revisions"))
        val intents = value.strictArray("intents")
        val events = value.strictArray("events")
        val bindings = value.strictArray("transactionBindings")
        val revisions = value.strictArray("revisions")
        // Counts are checked before any element is decoded, so an oversized array fails before
        // per-element work.
        intents.requireMaximum(MaxLedgerIntents)
        events.requireMaximum(MaxLedgerEvents)
        bindings.requireMaximum(MaxTransactions)
        revisions.requireMaximum(MaxLedgerRevisions)
        return WalletV2PaymentLedgerBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            intents = intents.decodeObjects(::ledgerIntentDecoder),
            events = events.decodeObjects(::ledgerEventDecoder),
            transactionBindings = bindings.decodeObjects(::ledgerBindingDecoder),
            revisions = revisions.decodeObjects(::ledgerRevisionDecoder),
        )
    }

    private fun encodeValuation(value: WalletV2PaymentValuationBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("valuations", JSONArray(value.valuations.map(::valuationJson)))
            .put("revisions", JSONArray(value.revisions.map(::valuationRevisionJson)))
            .put("acquisitionLots", JSONArray(value.acquisitionLots.map(::lotJson)))
            .put("allocationPlans", JSONArray(value.allocationPlans.map(::planJson)))
            .put("allocations", JSONArray(value.allocations.map(::allocationJson)))

    private fun decodeValuation(value: JSONObject): WalletV2PaymentValuationBackup {
        value.requireKeys(
            SectionKeys + setOf("valuations", "revisions", "acquisitionLots", "allocationPlans", "allocations"),
        )
        val valuations = value.strictArray("valuations")
        val revisions = value.strictArray("revisions")
        val lots = value.strictArray("acquisitionLots")
        val plans = value.strictArray("allocationPlans")
        val allocations = value.strictArray("allocations")
        valuations.requireMaximum(MaxValuationRecords)
        revisions.requireMaximum(MaxValuationRevisions)
        // Lots and plans share the valuation-record cap.
        lots.requireMaximum(MaxValuationRecords)
        plans.requireMaximum(MaxValuationRecords)
        // Allocations are capped by the valuation-revision limit.
        allocations.requireMaximum(MaxValuationRevisions)
        return WalletV2PaymentValuationBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            valuations = valuations.decodeObjects(::valuationDecoder),
            revisions = revisions.decodeObjects(::valuationRevisionDecoder),
            acquisitionLots = lots.decodeObjects(::acquisitionLotDecoder),
            allocationPlans = plans.decodeObjects(::allocationPlanDecoder),
            allocations = allocations.decodeObjects(::allocationDecoder),
        )
    }

    private fun encodeIdentity(value: WalletV2IdentityContinuityBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("contacts", JSONArray(value.contacts.map(::identityContactJson)))
            .put("history", JSONArray(value.history.map(::identityHistoryJson)))
            .put("chatBindings", JSONArray(value.chatBindings.map(::identityBindingJson)))
            .put("deliveryCheckpoints", JSONArray(value.deliveryCheckpoints.map(::identityDeliveryJson)))

    private fun decodeIdentity(value: JSONObject): WalletV2IdentityContinuityBackup {
        value.requireKeys(SectionKeys + setOf("contacts", "history", "chatBindings", "deliveryCheckpoints"))
        val contacts = value.strictArray("contacts")
        val history = value.strictArray("history")
        val bindings = value.strictArray("chatBindings")
        val deliveries = value.strictArray("deliveryCheckpoints")
        contacts.requireMaximum(MaxIdentityContacts)
        history.requireMaximum(MaxIdentityHistory)
        // Chat bindings share the contact cap.
        bindings.requireMaximum(MaxIdentityContacts)
        deliveries.requireMaximum(MaxIdentityDeliveryCheckpoints)
        return WalletV2IdentityContinuityBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            contacts = contacts.decodeObjects(::identityContactDecoder),
            history = history.decodeObjects(::identityHistoryDecoder),
            chatBindings = bindings.decodeObjects(::identityBindingDecoder),
            deliveryCheckpoints = deliveries.decodeObjects(::identityDeliveryDecoder),
        )
    }
}
