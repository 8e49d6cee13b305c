package com.alnemex.android.qr

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contact scanner's chain: the dispatcher names the scan, the fallback policy admits contacts. */
@RunWith(RobolectricTestRunner::class)
class AlneMexQrCodeDispatcherTest {
    private fun scanContact(raw: String, network: CoreNetwork = CoreNetwork.Mainnet): String? =
        ContactAddressOnlyQrFallbackPolicy.acceptedInput(raw, network, AlneMexQrCodeDispatcher.dispatch(raw))

    @Test
    fun aScannedAddressOrKnsNameBecomesAContactAndAWrongNetworkAddressIsRefused() {
        val mnemonic = NativeAlneMexCore.generateMnemonic()
        val mainnet = NativeAlneMexCore.deriveWalletMaterial(mnemonic).address
        val testnet = NativeAlneMexCore.deriveWalletMaterial(mnemonic, CoreNetwork.Testnet).address

        assertEquals(AlneMexQrCodeScanResult.ContactAddress(mainnet), AlneMexQrCodeDispatcher.dispatch(mainnet))
        assertEquals(mainnet, scanContact(mainnet))
        // Scanned text with stray whitespace is not a dispatched address, yet the fallback admits it.
        assertEquals(AlneMexQrCodeScanResult.Unknown(" $mainnet\n"), AlneMexQrCodeDispatcher.dispatch(" $mainnet\n"))
        assertEquals(mainnet, scanContact(" $mainnet\n"))
        assertEquals("alice.kas", scanContact("Alice.kas"))
        // A link whose query carries the address becomes that address.
        assertEquals(mainnet, scanContact("https://pay.example/?address=$mainnet"))

        // The harmless mistake: a testnet code scanned in a mainnet wallet is no contact.
        assertNull(scanContact(testnet))
        assertEquals(testnet, scanContact(testnet, CoreNetwork.Testnet))
    }

    @Test
    fun aSignInCodeIsDispatchedAsAuthAndNeverTakenAsAContact() {
        val raw = "https://pos.vendor.example/api/auth/device-login/T-42/challenge"
        val result = AlneMexQrCodeDispatcher.dispatch(raw)
        assertTrue("$result", result is AlneMexQrCodeScanResult.Auth)
        assertNull(scanContact(raw))
        // A query that names the address twice is discarded whole.
        assertNull(AlneMexQrCodeDispatcher.contactAddress("https://pay.example/?address=kaspa:qa&wallet=kaspa:qb&address=kaspa:qc"))
        assertEquals("kaspa:qb", AlneMexQrCodeDispatcher.contactAddress("https://pay.example/?note=hi&wallet=kaspa:qb"))
    }
}
