/*
 * Revokes a group join code. It first checks the feature flag, then trims the group, join-code,
 * wallet and device IDs and rejects any that end up empty. Next it signs a request preimage with
 * the caller's signer. Finally it sends the revoke request through the networking client and
 * returns the client's Boolean result.
 */
package com.alnemex.android.groups

class GroupsFastFeedJoinCodeRevokeUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
) {
    suspend fun revokeJoinCode(
        groupId: String,
        joinCodeId: String,
        wallet: String,
        deviceId: String,
        signer: (String) -> String,
    ): Boolean {
        require(enabled) { "Groups Fast Feed is disabled." }
        val normalizedGroupId = groupId.trim()
        val normalizedJoinCodeId = joinCodeId.trim()
        // The wallet is also lowercased, so " 0xAB " and "0xab" produce the same preimage and
        // request.
        val normalizedWallet = wallet.trim().lowercase()
        val normalizedDeviceId = deviceId.trim()
        require(
            normalizedGroupId.isNotEmpty() &&
                normalizedJoinCodeId.isNotEmpty() &&
                normalizedWallet.isNotEmpty() &&
                normalizedDeviceId.isNotEmpty(),
        ) {
            "Invalid group join code revoke request."
        }
        // Signing runs only after both checks pass, and it uses the normalized values so the
        // signed strings match those sent in the request.
        val signature = signer(
            GroupsFastFeedUseCaseSigning.requestPreimage(
                action = "revoke_join_code",
                wallet = normalizedWallet,
                deviceId = normalizedDeviceId,
                groupId = normalizedGroupId,
            ),
        )
        return client.revokeJoinCode(
            GroupsFastFeedJoinRevokeRequest(
                groupId = normalizedGroupId,
                joinCodeId = normalizedJoinCodeId,
                wallet = normalizedWallet,
                deviceId = normalizedDeviceId,
                signature = signature,
            ),
        )
    }
}
