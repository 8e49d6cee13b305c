/*
 * Registers and unregisters an FCM device token with the Fast Push service, and the path depends
 * on whether the wallet repository returns a Wallet V2 receive-watch plan. With a plan, a
 * challenge, a signed snapshot and a validated ack are exchanged with retries, and the result is
 * persisted as a receipt. Without one, every route alias (contextual routes plus the
 * contact-request inbox alias) is registered one request at a time. Both paths skip work while a
 * matching record is younger than a 15-minute window. That state lives in a private
 * SharedPreferences file and the receipt store, and each path also writes diagnostic log entries.
 */
package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.push.ReceiveWatchAckContract
import com.alnemex.android.push.ReceiveWatchRegistrationIntent
import com.alnemex.android.push.ReceiveWatchRegistrationReceipt
import com.alnemex.android.push.ReceiveWatchRegistrationReceiptStore
import com.alnemex.android.push.isExpiredOrConsumedReceiveWatchChallenge
import com.alnemex.android.push.withFreshReceiveWatchRetry
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.wallet.WalletV2ReceiveWatchRegistrationPlan
import com.alnemex.android.wallet.communication.ReceiveWatchService
import com.alnemex.android.wallet.communication.ReceiveWatchSnapshotContract
import java.security.MessageDigest

object FastPushRegistrationManager {
    private const val tag = "AlneMexFastRegistration"
    private const val prefsName = "alnemex_fast_push_registration_signatures"
    /**
     * 15 × 60 × 1000 = 900,000 ms; the same window governs both the legacy signature check and the
     * receipt freshness check.
     */
    private const val signatureFreshMillis = 15L * 60L * 1000L

    /**
     * Gated cases return a result with a reason string instead of throwing, while transport
     * failures propagate. The receiveWatchClient default reuses client when it also implements
     * FastReceiveWatchTransport, otherwise a separate FastPushClient.
     */
    internal suspend fun registerFcmToken(
        walletRepository: WalletRepository,
        token: String,
        forceRefresh: Boolean = false,
        client: FastPushRegistrationTransport = FastPushClient(),
        receiveWatchClient: FastReceiveWatchTransport = client as? FastReceiveWatchTransport ?: FastPushClient(),
    ): FastPushRegistrationResult {
        if (!FastPushOutboundPolicy.allowed) {
            return FastPushRegistrationResult(false, 0, 0, "push_permission_disabled")
        }
        // A non-null plan routes everything to the Wallet V2 path, so the alias path below runs
        // only when the plan is null.
        val plan = walletRepository.walletV2ReceiveWatchRegistrationPlan()
        if (plan != null) {
            if (!FastPushFeatureFlags.receiveWatchEnabled) {
                return FastPushRegistrationResult(false, 0, 0, "receive_watch_disabled")
            }
            return registerReceiveWatchFcmToken(walletRepository, token, plan, forceRefresh, receiveWatchClient)
        }
        val wallet = walletRepository.loadWallet() ?: return FastPushRegistrationResult(false, 0, 0, "no_wallet")
        val appContext = walletRepository.appContextForDiagnostics()
        // Trimming and lowercasing make one wallet always map to the same preference key and
        // request field regardless of input casing.
        val walletAddress = wallet.address.trim().lowercase()
        val contextualRoutes = walletRepository.contextualPushRoutes()
        // The inbox alias is added as its own single-alias group next to each contextual route's
        // aliases, so it reaches the planner even when there are no contextual routes.
        val aliases = FastPushRegistrationPlanner.routeAliases(
            contextualRoutes.map { it.aliases } +
                listOf(listOf(ContextualAliasPolicy.contactRequestInboxAlias(walletAddress))),
        )
        if (aliases.isEmpty()) {
            logRegistration(appContext, "fast_registration_skipped_no_routes", walletAddress, 0, 0)
            return FastPushRegistrationResult(false, 0, 0, "no_routes")
        }
        // The signature covers wallet, token and aliases, so adding or removing any alias forces a
        // new registration even inside the freshness window.
        val signature = FastPushRegistrationPlanner.registrationSignature(walletAddress, token, aliases)
        val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val key = signatureKey(walletAddress, token)
        val savedSignature = prefs.getString(key, null)
        val savedAt = prefs.getLong(savedAtKey(key), 0L)
        // Clamping to zero means a saved time in the future (clock moved back) counts as age 0,
        // which is fresh. Example: saved 600,000 ms ago is under 900,000 and skips; 1,200,000 ms
        // ago re-registers.
        val ageMs = (System.currentTimeMillis() - savedAt).coerceAtLeast(0L)
        // Skip re-registering when the same signature was stored recently.
        if (!forceRefresh && savedSignature == signature && savedAt > 0L && ageMs < signatureFreshMillis) {
            Log.i(tag, "Skipping unchanged Fast Push registration; aliases=${aliases.size} ageMs=$ageMs")
            // The fresh result reports aliases.size as both route and alias count, matching the
            // registered result below.
            return FastPushRegistrationResult(true, aliases.size, aliases.size, "fresh")
        }
        // Requests go out one by one. If any throws, the exception leaves this method before the
        // signature is saved, so the next call sends all aliases again.
        aliases.forEach { alias ->
            client.register(
                FastPushRegisterRequest(
                    wallet = walletAddress,
                    routeAlias = alias,
                    deviceToken = token,
                ),
            )
        }
        // The signature and timestamp are written only after every alias request returned, and
        // apply commits them asynchronously.
        prefs.edit()
            .putString(key, signature)
            .putLong(savedAtKey(key), System.currentTimeMillis())
            .apply()
        logRegistration(appContext, "fast_registration_registered", walletAddress, aliases.size, aliases.size)
        Log.i(tag, "Registered Fast Push FCM token; aliases=${aliases.size}")
        return FastPushRegistrationResult(true, aliases.size, aliases.size)
    }

    /**
     * This entry point is gated on FastPushFeatureFlags.enabled, whereas registration is gated on
     * FastPushOutboundPolicy.allowed.
     */
    internal suspend fun unregisterFcmToken(
        walletRepository: WalletRepository,
        token: String,
        client: FastPushRegistrationTransport = FastPushClient(),
        receiveWatchClient: FastReceiveWatchTransport = client as? FastReceiveWatchTransport ?: FastPushClient(),
    ): Boolean {
        if (!FastPushFeatureFlags.enabled) return false
        val plan = walletRepository.walletV2ReceiveWatchRegistrationPlan()
        if (plan != null) {
            if (!FastPushFeatureFlags.receiveWatchEnabled) return false
            return unregisterReceiveWatchFcmToken(walletRepository, token, plan, receiveWatchClient)
        }
        val wallet = walletRepository.loadWallet() ?: return false
        return unregisterFcmTokenForWallet(walletRepository, wallet, token, client)
    }

    /**
     * The alias set is rebuilt from the current contextual routes exactly as registration builds
     * it. It returns true only when at least one alias was sent, yet the stored signature is
     * cleared even for an empty set.
     */
    suspend fun unregisterFcmTokenForWallet(
        walletRepository: WalletRepository,
        wallet: WalletSummary,
        token: String,
        client: FastPushRegistrationTransport = FastPushClient(),
    ): Boolean {
        if (!FastPushFeatureFlags.enabled) return false
        val appContext = walletRepository.appContextForDiagnostics()
        val walletAddress = wallet.address.trim().lowercase()
        val contextualRoutes = walletRepository.contextualPushRoutes()
        val aliases = FastPushRegistrationPlanner.routeAliases(
            contextualRoutes.map { it.aliases } +
                listOf(listOf(ContextualAliasPolicy.contactRequestInboxAlias(walletAddress))),
        )
        aliases.forEach { alias ->
            client.unregister(FastPushUnregisterRequest(walletAddress, routeAlias = alias, deviceToken = token))
        }
        // Removing the signature and its timestamp ensures the next registerFcmToken call for this
        // wallet and token is not skipped as fresh.
        appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .remove(signatureKey(walletAddress, token))
            .remove(savedAtKey(signatureKey(walletAddress, token)))
            .apply()
        logRegistration(appContext, "fast_registration_unregistered", walletAddress, aliases.size, aliases.size)
        Log.i(tag, "Unregistered Fast Push FCM token; aliases=${aliases.size}")
        return aliases.isNotEmpty()
    }

    private suspend fun registerReceiveWatchFcmToken(
        walletRepository: WalletRepository,
        pushToken: String,
        plan: WalletV2ReceiveWatchRegistrationPlan,
        forceRefresh: Boolean,
        client: FastReceiveWatchTransport,
    ): FastPushRegistrationResult {
        // The scope hash goes into both the intent and the snapshot, tying the receipt and the
        // server mutation to the same route set.
        val scope = FastReceiveWatchRegistrationPlanner.receiveWatchScope(plan)
        // The intent carries the device token only as a hash, alongside owner, identity sequence
        // and scope hash.
        val intent = ReceiveWatchRegistrationIntent(
            service = ReceiveWatchService.FastPush.wireValue,
            ownerAddress = plan.ownerAddress,
            identitySequence = plan.identitySequence,
            deviceTokenSha256 = ReceiveWatchSnapshotContract.hashDeviceToken(pushToken),
            routeScopeSha256 = scope.sha256,
        )
        val appContext = walletRepository.appContextForDiagnostics()
        val receiptStore = ReceiveWatchRegistrationReceiptStore(appContext)
        val now = System.currentTimeMillis()
        // Only an explicit true from isFresh skips the exchange; a missing receipt yields null and
        // falls through to a full registration.
        if (!forceRefresh && receiptStore.load(intent)?.isFresh(intent, now, signatureFreshMillis) == true) {
            val aliasCount = scope.routeRegistrations.sumOf { it.aliases.size }
            Log.i(tag, "Skipping fresh Wallet V2 Fast receive-watch registration; aliases=$aliasCount ageMs=fresh")
            // Route count is the number of route registrations, and alias count sums the aliases
            // across them.
            return FastPushRegistrationResult(true, scope.routeRegistrations.size, aliasCount, "fresh")
        }
        // Dropping the old receipt first means a failed exchange leaves no receipt behind, so the
        // next call cannot skip as fresh.
        receiptStore.remove(intent)
        // Each attempt requests a new challenge, so a retry after an expired or consumed challenge
        // signs a fresh nonce. Failures classed as retryable network errors are retried the same
        // way.
        val ack = withFreshReceiveWatchRetry(
            shouldRetry = { error ->
                isRetryableFastPushNetworkFailure(error) || isExpiredOrConsumedReceiveWatchChallenge(error)
            },
        ) { _ ->
            val challenge = client.createReceiveWatchChallenge(pushToken)
            // A null snapshot means the wallet no longer yields a receive-watch snapshot, and
            // error() then throws IllegalStateException to the retry helper.
            val snapshot = walletRepository.walletV2ReceiveWatchSnapshot(
                ReceiveWatchService.FastPush,
                pushToken,
                scope.sha256,
                challenge.nonce,
                challenge.issuedAtMillis,
                challenge.expiresAtMillis,
            ) ?: error("Wallet V2 receive-watch gate changed before Fast registration")
            // A changed identity sequence aborts with IllegalArgumentException, so no receipt is
            // ever saved for an identity other than the plan's.
            require(snapshot.body.identitySequence == plan.identitySequence) {
                "Wallet V2 receive-watch identity changed during Fast registration"
            }
            // The server's ack must match the snapshot's identity sequence and unsigned hash, and
            // the validated ack becomes the block's result.
            ReceiveWatchAckContract.requireValid(
                client.putReceiveWatch(
                    FastReceiveWatchMutationRequest(pushToken, null, scope.routeRegistrations, snapshot),
                ),
                snapshot.body.identitySequence,
                snapshot.unsignedSnapshotSha256,
            )
        }
        // The receipt timestamp is taken after the ack is accepted, so the freshness window starts
        // at server acceptance.
        receiptStore.save(ReceiveWatchRegistrationReceipt.fromAcceptedAck(intent, ack, System.currentTimeMillis()))
        val aliasCount = scope.routeRegistrations.sumOf { it.aliases.size }
        logRegistration(appContext, "fast_receive_watch_v2_registered", plan.ownerAddress, scope.routeRegistrations.size, aliasCount)
        Log.i(tag, "Registered Wallet V2 Fast receive-watch; aliases=$aliasCount")
        return FastPushRegistrationResult(
            registered = true,
            routeCount = scope.routeRegistrations.size,
            aliasCount = aliasCount,
        )
    }

    private suspend fun unregisterReceiveWatchFcmToken(
        walletRepository: WalletRepository,
        pushToken: String,
        plan: WalletV2ReceiveWatchRegistrationPlan,
        client: FastReceiveWatchTransport,
    ): Boolean {
        // The intent is built exactly as in registration, so the receipt removed at the end is the
        // one registration saved.
        val scope = FastReceiveWatchRegistrationPlanner.receiveWatchScope(plan)
        val intent = ReceiveWatchRegistrationIntent(
            service = ReceiveWatchService.FastPush.wireValue,
            ownerAddress = plan.ownerAddress,
            identitySequence = plan.identitySequence,
            deviceTokenSha256 = ReceiveWatchSnapshotContract.hashDeviceToken(pushToken),
            routeScopeSha256 = scope.sha256,
        )
        val ack = withFreshReceiveWatchRetry(
            shouldRetry = { error ->
                isRetryableFastPushNetworkFailure(error) || isExpiredOrConsumedReceiveWatchChallenge(error)
            },
        ) { _ ->
            val challenge = client.createReceiveWatchChallenge(pushToken)
            val snapshot = walletRepository.walletV2ReceiveWatchSnapshot(
                ReceiveWatchService.FastPush,
                pushToken,
                scope.sha256,
                challenge.nonce,
                challenge.issuedAtMillis,
                challenge.expiresAtMillis,
            ) ?: error("Wallet V2 receive-watch gate changed before Fast unregistration")
            ReceiveWatchAckContract.requireValid(
                client.deleteReceiveWatch(
                    FastReceiveWatchMutationRequest(pushToken, null, scope.routeRegistrations, snapshot),
                ),
                snapshot.body.identitySequence,
                snapshot.unsignedSnapshotSha256,
            )
        }
        // The receipt is removed only after a validated delete ack; if the exchange throws, it
        // stays in place.
        ReceiveWatchRegistrationReceiptStore(walletRepository.appContextForDiagnostics()).remove(intent)
        Log.i(tag, "Unregistered Wallet V2 Fast receive-watch; sequence=${ack.acceptedSequence}")
        // Success always returns true, and every failure surfaces as an exception instead.
        return true
    }

    private suspend fun logRegistration(
        appContext: Context,
        event: String,
        walletAddress: String,
        routeCount: Int,
        aliasCount: Int,
    ) {
        // runCatching swallows any database or logging failure, so diagnostics cannot interrupt
        // registration or unregistration.
        runCatching {
            DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                level = "INFO",
                category = "fast_push",
                event = event,
                details = "wallet=${walletAddress.take(24)}; routes=$routeCount; aliases=$aliasCount",
            )
        }
    }

    /**
     * The key pairs the normalised wallet with the first 16 characters of sha256Hex of the trimmed
     * token, keeping the raw token out of preference keys. Normalising again is harmless for
     * callers that already lowercased.
     */
    private fun signatureKey(walletAddress: String, token: String): String {
        val safeWallet = walletAddress.trim().lowercase()
        val tokenHash = sha256Hex(token.trim()).take(16)
        return "fcm:$safeWallet:$tokenHash"
    }

    /**
     * The timestamp is stored under the signature key plus a fixed suffix, so both entries are
     * written and removed together.
     */
    private fun savedAtKey(signatureKey: String): String = "$signatureKey:saved_at_ms"
}
