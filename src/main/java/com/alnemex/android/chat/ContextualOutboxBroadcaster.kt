package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.AlneMexNodeGatewayClient
import com.alnemex.android.wallet.KaspaFeePolicyRuntimeSettings
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaMempoolInfoSource
import com.alnemex.android.wallet.KaspaTransactionBroadcaster
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner

/**
 * All collaborators are injectable. mempoolInfoSource is the broadcaster only when it also
 * implements KaspaMempoolInfoSource, and null otherwise. The default recent-response provider has
 * no primary source, so it reads from the indexer only and builds a new data source on every call.
 */
class ContextualOutboxBroadcaster internal constructor(
    private val preparer: ContextualOutboxTransactionPreparer,
    private val broadcaster: KaspaTransactionBroadcaster,
    private val mempoolInfoSource: KaspaMempoolInfoSource? = broadcaster as? KaspaMempoolInfoSource,
    private val acceptanceVerifier: ContextualOutboxAcceptanceVerifier =
        IndexerContextualOutboxAcceptanceVerifier(),
    private val settingsProvider: () -> KaspaFeePolicySettings =
        { KaspaFeePolicyRuntimeSettings.current() },
    nodeGatewayClient: AlneMexNodeGatewayClient? = null,
    private val recentResponseAtMillisProvider: suspend (OutboxMessageEntity) -> Long = { message ->
        recentResponseAtFromDataSource(
            DelegatingAlneMexRecentResponseDataSource(
                primary = null,
                fallback = IndexerContextualOutboxRecentResponseProvider()
            )
        )(message)
    },
    private val expectedSenderAddressProvider: (suspend (OutboxMessageEntity) -> String?)? = null,
    private val communicationSignerProvider:
        suspend (
            OutboxMessageEntity,
            String
        ) -> WalletCommunicationContextualTransactionSigner = { _, address ->
        serializedContextualTransactionSigner(address)
    },
    private val operationMayContinue: suspend (String) -> Unit = { gate ->
        requireContextualOutboxLiveNodeAllows(gate)
    },
    private val submissionStateChanged: (Boolean) -> Unit = { _ -> },
    private val chainRetryDelaysMillis: LongArray = defaultChainRetryDelaysMillis
) {
    // One nodeClient serves as the UTXO source, the broadcaster and the mempool source. The signer
    // comes from walletRepository for the source address, falling back to
    // serializedContextualTransactionSigner when the repository is null or returns null.
    internal constructor(
        nodeClient: KaspaGrpcNodeClient = KaspaGrpcNodeClient(),
        recentResponseAtMillisProvider: suspend (OutboxMessageEntity) -> Long = { message ->
            recentResponseAtFromDataSource(
                DelegatingAlneMexRecentResponseDataSource(
                    primary = null,
                    fallback = IndexerContextualOutboxRecentResponseProvider()
                )
            )(message)
        },
        walletRepository: WalletRepository? = null,
        expectedSenderAddressProvider: (suspend (OutboxMessageEntity) -> String?)? = null,
        operationMayContinue: suspend (String) -> Unit = { gate ->
            requireContextualOutboxLiveNodeAllows(gate)
        },
        submissionStateChanged: (Boolean) -> Unit = { _ -> }
    ) : this(
        preparer = ContextualOutboxTransactionPreparer(
            utxoSource = FallbackKaspaUtxoSource(nodeClient)
        ),
        broadcaster = nodeClient,
        mempoolInfoSource = nodeClient,
        recentResponseAtMillisProvider = recentResponseAtMillisProvider,
        expectedSenderAddressProvider = expectedSenderAddressProvider,
        communicationSignerProvider = { _, sourceAddress ->
            walletRepository
                ?.serializedCommunicationContextualTransactionSignerForSourceAddress(
                    sourceAddress
                )
                ?: serializedContextualTransactionSigner(sourceAddress)
        },
        operationMayContinue = operationMayContinue,
        submissionStateChanged = submissionStateChanged
    )

    /**
     * Broadcasts [message] from [wallet] without a previously prepared transaction;
     * [onSubmittedTxId] receives the id of the submitted transaction.
     */
    suspend fun broadcast(
        wallet: StoredWallet,
        message: OutboxMessageEntity,
        onSubmittedTxId: suspend (String) -> Unit = {}
    ): ContextualOutboxBroadcastResult {
        // A null payloadForAttempt means no earlier prepared payload is reused. The
        // signed-transaction callback is a no-op, so callers only learn the txid.
        return broadcastWithDurablePreparation(
            wallet = wallet,
            message = message,
            payloadForAttempt = null,
            onSubmittedSigned = { },
            onSubmittedTxId = onSubmittedTxId
        )
    }

    private companion object {
        const val modernAlneMexContextualPrefix = "ciph_msg:1:comm:kbr"
        const val contextualPayloadType = "kasia/contextual-v1"
        const val contextualControlPayloadType = "kasia/contextual-control-v1"
        const val feeLogTag = "AlneMexTxFee"
        /**
         * Five retries that wait 2+5+10+20+35 = 72 s in total.
         */
        val defaultChainRetryDelaysMillis = longArrayOf(2_000L, 5_000L, 10_000L, 20_000L, 35_000L)
        val messengerLiquidityRetryDelaysMillis = longArrayOf(250L, 500L, 1_000L, 2_000L)

        /**
         * 1 KAS is 100_000_000 sompi, so 123_456_789 formats as "1.23456789".
         */
        fun formatSompiAsKas(value: ULong): String {
            val whole = value / 100_000_000UL
            // Zero-padding keeps leading fraction digits, so 5 sompi gives "0.00000005" rather
            // than "0.5".
            val fraction = (value % 100_000_000UL).toString().padStart(8, '0')
            return "$whole.$fraction"
        }
    }
}
