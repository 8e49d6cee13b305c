/*
 * Registers the given token under one wallet and alias, then sends a single wake for that same
 * wallet and alias. It returns the registration key along with the send's message id, target count
 * and dedupe flag. The two suspending calls run in order, so sendWake starts only after register
 * returns, and an exception from either ends the run.
 */
package com.alnemex.android.fast

import java.util.UUID

internal object FastPushSyntheticSmoke {
    suspend fun run(
        walletAddress: String,
        routeAlias: String,
        fcmToken: String,
        client: FastPushClient = FastPushClient(),
        nowMillis: Long = System.currentTimeMillis(),
    ): FastPushSyntheticSmokeResult {
        // Throws IllegalArgumentException before the client is called when the flag is off.
        require(FastPushFeatureFlags.enabled) { "Fast Push is disabled" }
        // The normalized wallet fills both wallet positions of the wake and is part of its
        // collapse key.
        val wallet = walletAddress.trim().lowercase()
        val alias = routeAlias.trim()
        val registration = client.register(
            FastPushRegisterRequest(
                wallet = wallet,
                routeAlias = alias,
                deviceToken = fcmToken,
            )
        )
        // A random UUID gives each run a distinct message id.
        val fastMessageId = "android-smoke-${UUID.randomUUID()}"
        // Expiry is nowMillis plus 600,000 ms, which is ten minutes. The collapse key is
        // fast:<wallet>:<id>, so it is unique per run.
        val send = client.sendWake(
            FastPushWakeRequest(
                "alnemex_fast_inline_v1",
                fastMessageId,
                wallet,
                wallet,
                alias,
                "text",
                "inline",
                createdAtMillis = nowMillis,
                expiresAtMillis = nowMillis + (10 * 60 * 1000L),
                collapseKey = "fast:$wallet:$fastMessageId",
                inlineEnvelope = "android-synthetic-encrypted-envelope",
            )
        )
        // The key comes from the register response, while the id, count and flag come from the
        // send response rather than from local values.
        return FastPushSyntheticSmokeResult(
            registrationKey = registration.registrationKey,
            fastMessageId = send.fastMessageId,
            targetCount = send.targetCount,
            deduped = send.deduped,
        )
    }
}
