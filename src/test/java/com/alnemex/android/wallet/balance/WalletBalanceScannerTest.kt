/*
 * Runs WalletBalanceScanner over two registered legacy addresses. It uses a fake HTTP transport, a
 * fixed clock, and in-memory Room databases for the address registry and the balance cache. The
 * transport answers every request with one UTXO, but always with address A's script. The scanner
 * is expected to record A's balance and to count B's reply as invalid. The report and the cached
 * totals show that one bad reply still leaves a completed scan, flagged as a partial failure.
 */
package com.alnemex.android.wallet.balance

import androidx.room.Room
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletBalanceScannerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val root = "3f2504e0-4f89-41d3-9a0c-0305e82c3301"
    /**
     * Two fixed 32-byte keys in hex; the records and the scan request both use mainnet for the
     * addresses derived from them.
     */
    private val keyA = "11".repeat(32)
    private val keyB = "22".repeat(32)
    private val addressA = KaspaAddress.fromPublicKey(hex(keyA))
    private val addressB = KaspaAddress.fromPublicKey(hex(keyB))

    @Test
    fun scanStoresEachAddressBalanceAndMarksAForeignScriptInvalid() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(context, AlneMexDatabase::class.java).allowMainThreadQueries().build()
        val cache = WalletBalanceCacheDatabaseProvider.inMemory()
        // The finally block closes both databases even when an assertion fails.
        try {
            val registry = WalletAddressRegistry(database)
            // Both addresses sit under the same root at indexes 0 and 1 of account 0, chain 0.
            registry.reserveDiscoveryAddress(record(addressA, keyA, index = 0))
            registry.reserveDiscoveryAddress(record(addressB, keyB, index = 1))
            // The REST answer for B carries A's script: a response for another address.
            val transport = object : WalletBalanceHttpTransport {
                // Every URL requested is kept so the test can check the path that was built.
                val urls = mutableListOf<String>()
                override suspend fun execute(request: WalletBalanceHttpRequest): WalletBalanceHttpResponse {
                    urls += request.url
                    // Chooses the amount by whether the URL holds A's address without its prefix:
                    // A gets 150_000_000 and anything else gets 7. Both bodies use keyA's script.
                    val body = utxoJson(if (request.url.contains(addressA.substringAfter(":"))) 150_000_000L else 7L, keyA)
                    return WalletBalanceHttpResponse(200, body.toByteArray())
                }
            }
            val storage = RoomWalletBalanceCacheStorage(cache.get(context))
            val scanner = WalletBalanceScanner(
                registry.asWalletBalanceRegistryReader(),
                storage,
                object : WalletBalanceScannerSourceFactory {
                    // Every source the scanner asks for wraps a single-address REST source over
                    // the same fake transport.
                    override fun create(network: KaspaNetwork, sourceId: String) =
                        WalletBalanceSingleAddressRestSource(network, sourceId = sourceId, transport = transport).asWalletBalanceScannerSource()
                },
                object : WalletBalanceScannerClock {
                    override fun nowMillis() = 1_700_000_000_000L
                },
            )
            val enabled = WalletV2FeatureConfiguration(foundationEnabled = true, mainnetTransactionsEnabled = false, balanceAggregationEnabled = true)
            val request = WalletBalanceScanRequest(root, WalletBalanceCompartment.Legacy, KaspaNetwork.Mainnet, "kaspa-rest", 60_000L, 16)

            // With the Disabled configuration, refresh returns the Disabled report.
            assertEquals(WalletBalanceScanReport.Disabled, scanner.refresh(WalletV2FeatureConfiguration.Disabled, request))
            val report = scanner.refresh(enabled, request)

            // Both addresses are tried; A succeeds, B's reply with a foreign script counts as
            // invalid, and the scan still reports completed.
            assertEquals(2, report.attemptedCount)
            assertEquals(1, report.successfulCount)
            assertEquals(1, report.invalidCount)
            assertEquals(true, report.completed)
            // The colon in the address is percent-encoded as %3A in the request path.
            assertTrue("https://api.kaspa.org/addresses/${addressA.replace(":", "%3A")}/utxos" in transport.urls)
            val read = storage.readRoot(root)
            // The known total holds only A's 150_000_000; B's 7 is left out, and the root is
            // flagged as partially failed.
            assertEquals(150_000_000L, read.knownTotals.knownTotalSompi.value)
            assertEquals(true, read.hasPartialFailure)
        } finally {
            cache.close()
            database.close()
        }
    }

    private fun record(address: String, key: String, index: Int) = WalletAddressEntity(
        walletRootId = root, address = address, publicKeyHex = key, network = "mainnet", derivationSchemeVersion = 1,
        account = 0, chain = 0, addressIndex = index, compartment = "legacy", role = "legacy", label = null, state = "active",
        clusterId = null, createdAtMillis = 1L, firstSeenAtMillis = null, lastUsedAtMillis = null, lastScannedAtMillis = null,
    )

    /**
     * One unspent output in the shape the REST source parses: the amount as a string, and a script
     * that embeds the given key between fixed prefix and suffix bytes.
     */
    private fun utxoJson(amount: Long, key: String) = """[{"outpoint":{"transactionId":"${"ab".repeat(32)}","index":0},
        "utxoEntry":{"amount":"$amount","blockDaaScore":"10","isCoinbase":false,"scriptPublicKey":{"version":0,"scriptPublicKey":"20${key}ac"}}}]"""

    /**
     * Decodes hex two characters at a time, with values over 127 wrapping through toByte, so "ff"
     * becomes -1. Non-hex characters throw NumberFormatException.
     */
    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
