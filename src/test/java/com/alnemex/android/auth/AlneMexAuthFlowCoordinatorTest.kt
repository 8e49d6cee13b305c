package com.alnemex.android.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AlneMexAuthFlowCoordinatorTest {
    @Test
    fun offeredLinkWithoutApproveTokenFailsBeforeAnyGatewayCallAndNewerOfferSurvivesConsume() {
        var gatewayCalls = 0
        val coordinator = AlneMexAuthFlowCoordinator(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
            gateway = object : AlneMexAuthFlowGateway {
                override suspend fun createChallenge(link: AuthLink, identity: AuthIdentity): GatewayChallenge {
                    gatewayCalls += 1
                    error("unexpected")
                }

                override suspend fun approveChallenge(
                    link: AuthLink,
                    challenge: GatewayChallenge,
                    wallet: AlneMexAuthWalletSnapshot,
                    signature: String,
                ): ApprovalResult = error("unexpected")
            },
            signer = object : AlneMexAuthFlowSigner {
                override suspend fun sign(message: String): String = error("unexpected")
            },
            returnOpener = object : AlneMexAuthFlowReturnOpener {
                override suspend fun open(target: String, preferredPackage: String?): Boolean = false
            },
        )
        // A scanned challenge page carries the ticket but not the approve token.
        val scanned = AuthLink.fromRaw("https://pos.vendor.example/api/auth/device-login/T-9/challenge", AuthLinkSource.DeepLink)
        AlneMexAuthDeepLinkInbox.offer(scanned, referrerPackage = "com.android.chrome")
        val event = AlneMexAuthDeepLinkInbox.pending.value!!
        AlneMexAuthDeepLinkInbox.offer(scanned, referrerPackage = null)

        coordinator.submit(event.link, AlneMexAuthWalletSnapshot("kaspa:qauth", "02ab", "mainnet"), event.referrerPackage)
        AlneMexAuthDeepLinkInbox.consume(event.id)

        assertEquals(AlneMexAuthFlowState.Failed(scanned, "auth_link_incomplete"), coordinator.state.value)
        assertEquals(0, gatewayCalls)
        assertFalse(AlneMexAuthDeepLinkInbox.pending.value == null)
        coordinator.dismiss()
        assertEquals(AlneMexAuthFlowState.Idle, coordinator.state.value)
    }
}
