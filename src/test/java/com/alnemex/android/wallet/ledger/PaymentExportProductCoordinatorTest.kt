/*
 * Drives PaymentExportProductCoordinator from a selection to a preview, a share file and cleanup.
 * It runs over empty in-memory ledger and valuation databases and a map-backed token store. A
 * period that ends in the future fails with InvalidSelection and leaves no token saved. A valid
 * selection gives a preview with no payment events and a file under the cache directory.
 * shareCompleted then deletes the file. The phase is checked after each step: PreviewReady,
 * ShareReady, then Idle.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentExportProductCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Ledger, valuation and export are switched on together with the foundation.
     */
    private val configuration = WalletV2FeatureConfiguration(
        foundationEnabled = true, mainnetTransactionsEnabled = false,
        paymentLedgerEnabled = true, paymentValuationEnabled = true, paymentExportEnabled = true,
    )

    // The Android keystore is not in the JVM: the scope tokens are held in memory instead.
    private val secrets = object : PaymentExportSecretStore {
        // The map is public so the test can check that a refused preview saved no token.
        val records = mutableMapOf<String, PaymentExportSecretRecord>()
        // Clearing the map drops every saved record.
        override fun resetForNewProcess() = records.clear()
        override fun save(scopeId: String, bearerToken: ByteArray, expiresAtMillis: Long) {
            records[scopeId] = PaymentExportSecretRecord(bearerToken, expiresAtMillis)
        }
        override fun read(scopeId: String) = records[scopeId]
        override fun remove(scopeId: String) { records.remove(scopeId) }
    }

    @Test
    fun previewIsMaterializedAsAShareFileAndRemovedWhenSharingEnds() = runBlocking {
        // Wired as PaymentExportProductSessionFactory.createDefault wires a session.
        val registry = PaymentExportAccessScopeRegistry(SecurePaymentExportAccessTokenSource, secrets)
        val ledger = PaymentLedgerDatabaseProvider.inMemory()
        val valuation = PaymentValuationDatabaseProvider.inMemory()
        val coordinator = PaymentExportProductCoordinator(
            configuration = configuration,
            scopeRegistry = registry,
            storeAdapter = PaymentExportStoreAdapter(
                scopeRegistry = registry,
                snapshotReader = PaymentExportRoomSnapshotSource(
                    PaymentLedgerStore(ledger.get(context)),
                    PaymentValuationStore(valuation.get(context)),
                ),
            ),
            artifactStore = PaymentExportArtifactStore.createDefault(context.cacheDir),
        )
        // Both period bounds follow the wall clock: the valid period is the 24 hours ending one
        // second ago, and the refused one ends a minute from now.
        val now = System.currentTimeMillis()
        val selection = PaymentExportProductSelection(
            walletRootId = "3f2504e0-4f89-41d3-9a0c-0305e82c3301", network = KaspaNetwork.Testnet,
            periodStartMillis = now - 86_400_000L, periodEndExclusiveMillis = now - 1_000L,
            quoteCurrency = "usd", outputScale = 2, privacyLevel = PaymentExportPrivacyLevel.Summary,
            format = PaymentExportFormat.Csv, selectedOwnershipAddresses = emptyList(),
        )

        // The harmless mistake: a period that ends in the future is refused before any scope is issued.
        assertEquals(
            PaymentExportPreviewResult.Failure(PaymentExportProductFailureCode.InvalidSelection),
            coordinator.preparePreview(selection.copy(periodEndExclusiveMillis = now + 60_000L)),
        )
        assertTrue(secrets.records.isEmpty())

        // The lowercase usd from the selection comes back uppercased, and the empty ledger yields
        // zero events.
        val preview = coordinator.preparePreview(selection) as PaymentExportPreviewResult.Prepared
        assertEquals("USD", preview.preview.quoteCurrency)
        assertEquals(0, preview.preview.paymentEventCount)
        assertEquals(PaymentExportProductPhase.PreviewReady, coordinator.phase())

        val share = coordinator.materializeSharePackage() as PaymentExportShareResult.Ready
        // materializeSharePackage writes a real file to disk.
        assertTrue(share.sharePackage.documentFile.isFile)
        assertEquals(PaymentExportProductPhase.ShareReady, coordinator.phase())

        // Ending the share deletes that file and returns the coordinator to Idle.
        coordinator.shareCompleted()
        assertFalse(share.sharePackage.documentFile.exists())
        assertEquals(PaymentExportProductPhase.Idle, coordinator.phase())
        ledger.close()
        valuation.close()
    }
}
