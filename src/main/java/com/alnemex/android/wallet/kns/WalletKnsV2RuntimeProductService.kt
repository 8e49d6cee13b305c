/*
 * Wraps a WalletKnsV2Runtime as a WalletKnsV2ProductService by passing each member straight
 * through to that runtime. Write gating, ordering, recovery and failure behaviour all come from
 * the runtime.
 */
package com.alnemex.android.wallet.kns

class WalletKnsV2RuntimeProductService(
    private val runtime: WalletKnsV2Runtime,
) : WalletKnsV2ProductService {
    override val canStartWrites: Boolean
        get() = runtime.canStartWrites

    override suspend fun createDraft(
        request: WalletKnsOperationRequest,
    ): WalletKnsOperationDraft = runtime.createDraft(request)

    /**
     * No check on consent or deviceAuthenticationSucceeded happens here. The runtime alone decides
     * whether the write proceeds.
     */
    override suspend fun execute(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent,
        deviceAuthenticationSucceeded: Boolean,
    ): WalletKnsWriteReceipt = runtime.execute(
        draft = draft,
        consent = consent,
        deviceAuthenticationSucceeded = deviceAuthenticationSucceeded,
    )

    override suspend fun recoverySummaries(): List<WalletKnsRecoverySummary> = runtime.recoverySummaries()

    override suspend fun recover(
        summary: WalletKnsRecoverySummary,
    ): WalletKnsWriteReceipt = runtime.recover(summary)
}
