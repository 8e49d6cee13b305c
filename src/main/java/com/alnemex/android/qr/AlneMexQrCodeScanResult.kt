/*
 * Sealed set of outcomes for a scanned QR code, so callers can branch over every case with an
 * exhaustive when. Each case carries only the data its handling needs, and InstallInvite carries
 * none.
 */
package com.alnemex.android.qr

import com.alnemex.android.auth.AuthLink
import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.protocol.ContactInviteV2

sealed interface AlneMexQrCodeScanResult {
    data class Auth(val link: AuthLink) : AlneMexQrCodeScanResult

    /**
     * Holds both the full scanned text and the extracted code.
     */
    data class GroupJoin(val raw: String, val code: String) : AlneMexQrCodeScanResult

    data class ContactInviteLink(val raw: String) : AlneMexQrCodeScanResult

    data class ContactInvite(val invite: ContactInviteV2) : AlneMexQrCodeScanResult

    data class ContactAddress(val address: String) : AlneMexQrCodeScanResult

    data class DirectInvite(val link: GrowthDirectInviteLink) : AlneMexQrCodeScanResult

    data object InstallInvite : AlneMexQrCodeScanResult

    data class Unknown(val raw: String) : AlneMexQrCodeScanResult
}
