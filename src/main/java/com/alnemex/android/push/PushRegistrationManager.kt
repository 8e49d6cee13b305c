/*
 * Registers and unregisters an FCM device token with the push indexer. When the wallet repository
 * yields a Wallet V2 receive-watch plan, both directions go through a receipt-backed receive-watch
 * path; otherwise they use a wallet-signed path. That path hashes the token, wallet and contextual
 * routes into a signature kept in private SharedPreferences. It skips the network while that
 * signature is unchanged and under fifteen minutes old, unless a status check, made at most once
 * per five minutes, finds the wallet unregistered or with zero devices. Every request first takes
 * a challenge from the client, then builds a preimage with PushAuthPreimage, then has the wallet
 * repository sign it.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.PushAuthPreimage
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.wallet.WalletV2ReceiveWatchRegistrationPlan
import com.alnemex.android.wallet.communication.ReceiveWatchService
import com.alnemex.android.wallet.communication.ReceiveWatchSnapshotContract
import java.security.MessageDigest

object PushRegistrationManager {
    private const val tag = "AlneMexPushRegistration"
    private const val registerPath = "/v1/push/register"
    private const val unregisterPath = "/v1/push/unregister"
    /**
     * Name of the private SharedPreferences file that holds per-wallet, per-token signatures and
     * their timestamps.
     */
    private const val registrationSignaturePreferences = "alnemex_push_registration_signatures"
    /**
     * 15 minutes is 900,000 ms. A matching signature older than this forces a full
     * re-registration, and the same window decides whether a V2 receive-watch receipt is fresh.
     */
    private const val registrationSignatureFreshMillis = 15L * 60L * 1000L
    /**
     * 5 minutes is 300,000 ms, the minimum gap between indexer status checks made while a
     * signature is still fresh.
     */
    private const val registrationStatusCheckFreshMillis = 5L * 60L * 1000L

    /**
     * Returns registered=false when the permission gate blocks outbound traffic or no wallet
     * exists. replaceExisting and forceRefresh both bypass the unchanged-signature skip. Failures
     * from createChallenge, signing or register are not caught and reach the caller.
     */
    suspend fun registerFcmToken(
        walletRepository: WalletRepository,
        token: String,
        replaceExisting: Boolean = false,
        replaceWalletDevices: Boolean = true,
        forceRefresh: Boolean = false,
        client: PushRegistrationClient = PushRegistrationClient(),
        receiveWatchClient: PushReceiveWatchTransport = client,
    ): PushRegistrationResult {
        // Checked before any wallet read or network call, so a blocked gate has no side effects.
        if (!AlneMexPushPermissionGate.outboundAllowed) return PushRegistrationResult(registered = false)

        // A non-null V2 plan takes over completely. replaceExisting and replaceWalletDevices are
        // not passed to that path.
        walletRepository.walletV2ReceiveWatchRegistrationPlan()?.let { plan ->
            return registerReceiveWatchFcmToken(
                walletRepository = walletRepository,
                token = token,
                plan = plan,
                forceRefresh = forceRefresh,
                client = receiveWatchClient,
            )
        }
        val wallet = walletRepository.loadWallet()
        if (wallet == null) {
            Log.i(tag, "Skipping FCM push registration because no wallet exists yet")
            return PushRegistrationResult(registered = false)
        }
        // Address and key are trimmed and lowercased so that the signature, the preference keys
        // and the signed auth agree regardless of input case.
        val walletAddress = wallet.address.trim().lowercase()
        val publicKey = wallet.publicKeyHex.trim().lowercase()
        // This single-element list is used as watchedAddresses, watchPulseReplyAddresses and the
        // preimage platformRoles.
        val walletRoles = listOf(walletAddress)
        val contextualRoutes = walletRepository.contextualPushRoutes().map {
            PushContextualRoute(
                peerAddress = it.peerAddress,
                receiverAddress = it.receiverAddress,
                aliases = it.aliases,
            )
        }
        // This one context serves the signature preferences, the diagnostic database and the route
        // health store.
        val appContext = walletRepository.appContextForDiagnostics()
        val signature = registrationSignature(
            token = token,
            walletAddress = walletAddress,
            contextualRoutes = contextualRoutes,
        )
        // Key shape is "fcm:<address>:<first 16 hex chars of the token hash>". Each token gets its
        // own entry per wallet, and clearRegistrationSignatures can find them all by prefix.
        val signatureKey = registrationSignatureKey(walletAddress = walletAddress, token = token)
        val signaturePrefs = registrationSignaturePrefs(appContext)
        val contextualAliasCount = contextualRoutes.sumOf { it.aliases.size }
        val contextualMaxAliases = contextualRoutes.maxOfOrNull { it.aliases.size } ?: 0
        val lastSignature = signaturePrefs.getString(signatureKey, null)
        // The skip logic runs only when neither flag is set and the stored signature equals the
        // current one. Any other case falls through to a full registration.
        if (!replaceExisting && !forceRefresh && lastSignature == signature) {
            val nowMs = System.currentTimeMillis()
            // A missing timestamp reads as 0 and becomes Long.MAX_VALUE, which is treated as
            // stale. coerceAtLeast stops a clock moving backwards from producing a negative age
            // that would look fresh. Example: saved at 1,000,000 and now 1,600,000 gives an age of
            // 600,000, under 900,000, so the signature is fresh.
            val signatureSavedAtMs = signaturePrefs.getLong(registrationSignatureSavedAtKey(signatureKey), 0L)
            val signatureAgeMs =
                if (signatureSavedAtMs > 0L) {
                    (nowMs - signatureSavedAtMs).coerceAtLeast(0L)
                } else {
                    Long.MAX_VALUE
                }
            // A stale signature only logs here and then falls through to re-registration below.
            if (signatureAgeMs >= registrationSignatureFreshMillis) {
                val ageDetail = if (signatureAgeMs == Long.MAX_VALUE) "missing" else signatureAgeMs.toString()
                Log.i(
                    tag,
                    "Refreshing stale Android FCM registration signature; routes=${contextualRoutes.size} aliases=$contextualAliasCount ageMs=$ageDetail",
                )
                // Diagnostic writes are wrapped in runCatching so a database failure never stops
                // registration.
                runCatching {
                    DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                        level = "INFO",
                        category = "push",
                        event = "registration_signature_stale_refresh",
                        details =
                            "platform=android; tokenType=fcm; routes=${contextualRoutes.size}; aliases=$contextualAliasCount; " +
                                "maxAliasesPerRoute=$contextualMaxAliases; signature=${signature.take(12)}; ageMs=$ageDetail",
                    )
                }
            } else {
                // The status-check timestamp uses the same rule: a missing value means unlimited
                // age, so a check is due.
                val statusSelfCheckCheckedAtMs =
                    signaturePrefs.getLong(registrationStatusCheckedAtKey(signatureKey), 0L)
                val statusSelfCheckAgeMs =
                    if (statusSelfCheckCheckedAtMs > 0L) {
                        (nowMs - statusSelfCheckCheckedAtMs).coerceAtLeast(0L)
                    } else {
                        Long.MAX_VALUE
                    }
                val statusSelfCheckIsFresh =
                    statusSelfCheckAgeMs < registrationStatusCheckFreshMillis

                // No network call is made while the last check is under five minutes old.
                // Otherwise the indexer is asked, and any failure becomes null.
                val currentStatus =
                    if (statusSelfCheckIsFresh) {
                        null
                    } else {
                        runCatching { client.peerStatusByWalletAddress(walletAddress) }
                            .onSuccess { status ->
                                signaturePrefs.edit()
                                    .putLong(registrationStatusCheckedAtKey(signatureKey), nowMs)
                                    .apply()
                                runCatching {
                                    DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                                        level = if (status.registered) "DEBUG" else "WARN",
                                        category = "push",
                                        event =
                                            if (status.registered) {
                                                "push_health_skipped_fresh"
                                            } else {
                                                "push_health_run_missing"
                                            },
                                        details =
                                            "platform=android; tokenType=fcm; routes=${contextualRoutes.size}; aliases=$contextualAliasCount; " +
                                                "maxAliasesPerRoute=$contextualMaxAliases; signature=${signature.take(12)}; " +
                                                "ageMs=$signatureAgeMs; deviceCount=${status.deviceCount}; lastSeenMs=${status.lastSeenMs ?: ""}",
                                    )
                                }
                            }
                            .onFailure { error ->
                                runCatching {
                                    DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                                        level = "DEBUG",
                                        category = "push",
                                        event = "push_health_status_check_failed",
                                        details =
                                            "platform=android; tokenType=fcm; routes=${contextualRoutes.size}; aliases=$contextualAliasCount; " +
                                                "maxAliasesPerRoute=$contextualMaxAliases; signature=${signature.take(12)}; " +
                                                "ageMs=$signatureAgeMs; error=${error.message.orEmpty().take(160)}",
                                    )
                                }
                            }
                            .getOrNull()
                    }
                // Re-registration is needed only when a status was actually received and shows the
                // wallet unregistered or with zero devices. A failed check (null) counts as no
                // need.
                val statusSelfCheckNeedsRegister =
                    currentStatus != null && (!currentStatus.registered || currentStatus.deviceCount == 0)
                // Skipping still reports registered=true. deviceCount is null when no check ran,
                // and lastSeenMs is kept only when the status says registered.
                if (statusSelfCheckIsFresh || !statusSelfCheckNeedsRegister) {
                    Log.i(
                        tag,
                        "Skipping unchanged Android FCM registration; routes=${contextualRoutes.size} aliases=$contextualAliasCount ageMs=$signatureAgeMs" +
                            if (statusSelfCheckIsFresh) "" else " statusCheckAgeMs=$statusSelfCheckAgeMs",
                    )
                    runCatching {
                        DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                            level = "DEBUG",
                            category = "push",
                            event = "push_health_skipped_fresh",
                            details =
                                "platform=android; tokenType=fcm; routes=${contextualRoutes.size}; aliases=$contextualAliasCount; " +
                                    "maxAliasesPerRoute=$contextualMaxAliases; signature=${signature.take(12)}; ageMs=$signatureAgeMs" +
                                    if (statusSelfCheckIsFresh) "" else "; statusCheckAgeMs=$statusSelfCheckAgeMs",
                        )
                    }
                    return PushRegistrationResult(
                        registered = true,
                        deviceCount = currentStatus?.deviceCount,
                        lastSeenMs = currentStatus?.takeIf { it.registered }?.lastSeenMs,
                    )
                }
                // Reached only when the status check found the wallet missing, so control
                // continues into re-registration.
                Log.i(
                    tag,
                    "Refreshing Android FCM registration because push indexer no longer lists this wallet; routes=${contextualRoutes.size} aliases=$contextualAliasCount",
                )
            }
        }
        // Drop the existing registration first; a failure here does not block re-registering.
        if (replaceExisting) {
            // On success this also removes every stored signature key for the wallet, so the new
            // signature is written fresh afterwards.
            runCatching {
                unregisterFcmToken(
                    walletRepository = walletRepository,
                    token = token,
                    client = client,
                )
            }
        }

        // The challenge comes first because its nonce and expiresAtMs must match in both the
        // signed preimage and the auth payload.
        val challenge = client.createChallenge()
        // This one timestamp goes into the preimage and into timestampMs, so the server can
        // rebuild exactly what was signed.
        val nowMs = System.currentTimeMillis().toULong()
        val preimage = PushAuthPreimage.buildWalletAuth(
            nonceHex = challenge.nonce,
            method = "POST",
            path = registerPath,
            token = token,
            platformRoles = walletRoles,
            localAddress = walletAddress,
            accounts = emptyList(),
            publicKey = publicKey,
            signerAddress = walletAddress,
            tsMs = nowMs,
            expiresAtMsExclusive = challenge.expiresAtMs,
        )
        // A null signature raises IllegalStateException through error().
        val signedAuth = walletRepository.signRawUtf8(preimage)
            ?: error("Wallet disappeared before FCM push registration could be signed")

        // Top-level aliases stay empty; aliases travel per route inside contextualRoutes.
        val payload = PushRegistrationPayload(
            deviceToken = token,
            watchedAddresses = walletRoles,
            watchPulseReplyAddresses = walletRoles,
            primaryAddress = walletAddress,
            aliases = emptyList(),
            contextualRoutes = contextualRoutes,
            replaceWalletDevices = replaceWalletDevices,
            auth = PushAuthPayload(
                walletPubkey = publicKey,
                walletAddress = walletAddress,
                nonce = challenge.nonce,
                timestampMs = nowMs,
                expiresAtMs = challenge.expiresAtMs,
                signature = signedAuth,
            ),
        )
        // If register throws, nothing has been written to the preferences yet, so the next call
        // does not skip.
        client.register(payload)
        // The follow-up status read is best-effort; on failure status is null and the result
        // carries no device count.
        val status = runCatching { client.peerStatusByWalletAddress(walletAddress) }.getOrNull()
        // The signature and both timestamps are written together. A call within the next five
        // minutes therefore skips without a status check. apply() writes asynchronously.
        signaturePrefs.edit()
            .putString(signatureKey, signature)
            .putLong(registrationSignatureSavedAtKey(signatureKey), System.currentTimeMillis())
            .putLong(registrationStatusCheckedAtKey(signatureKey), System.currentTimeMillis())
            .apply()
        Log.i(
            tag,
            "Registered Android FCM token with AlneMex push indexer; routes=${contextualRoutes.size} aliases=$contextualAliasCount devices=${status?.deviceCount ?: -1}",
        )
        AlneMexPushRouteHealthStore(appContext).markRegistrationSuccess()
        runCatching {
            // The event name tells a forced refresh apart from a change-driven registration.
            DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                level = "INFO",
                category = "push",
                event = if (forceRefresh) "push_health_run_degraded" else "push_health_run_changed",
                details = "platform=android; tokenType=fcm; routes=${contextualRoutes.size}; aliases=$contextualAliasCount; " +
                    "maxAliasesPerRoute=$contextualMaxAliases; signature=${signature.take(12)}; " +
                    "deviceCount=${status?.deviceCount ?: 0}; lastSeenMs=${status?.lastSeenMs ?: ""}; " +
                    "replaceWalletDevices=$replaceWalletDevices",
            )
        }
        // deviceCount and lastSeenMs are reported only when the post-register status says
        // registered.
        return PushRegistrationResult(
            registered = true,
            deviceCount = status?.takeIf { it.registered }?.deviceCount,
            lastSeenMs = status?.takeIf { it.registered }?.lastSeenMs,
        )
    }

    /**
     * receiveWatchClient reuses client when it also implements the receive-watch transport,
     * otherwise a new PushRegistrationClient. Returns false only when there is no wallet on the
     * signed path; challenge, signing and network failures throw.
     */
    suspend fun unregisterFcmToken(
        walletRepository: WalletRepository,
        token: String,
        client: PushUnregistrationTransport = PushRegistrationClient(),
        receiveWatchClient: PushReceiveWatchTransport =
            client as? PushReceiveWatchTransport ?: PushRegistrationClient(),
    ): Boolean {
        // Same precedence as registration: a V2 plan routes the call to the receive-watch
        // unregister.
        walletRepository.walletV2ReceiveWatchRegistrationPlan()?.let { plan ->
            return unregisterReceiveWatchFcmToken(
                walletRepository = walletRepository,
                token = token,
                plan = plan,
                client = receiveWatchClient,
            )
        }
        val wallet = walletRepository.loadWallet()
        if (wallet == null) {
            Log.i(tag, "Skipping FCM push unregister because no wallet exists")
            return false
        }
        return unregisterFcmTokenForWallet(
            walletRepository = walletRepository,
            wallet = wallet,
            token = token,
            client = client,
        )
    }

    /**
     * Works from the given wallet instead of loading one. The signed preimage uses DELETE, the
     * unregister path and empty platform roles. Returns true once the server accepts the request.
     */
    suspend fun unregisterFcmTokenForWallet(
        walletRepository: WalletRepository,
        wallet: WalletSummary,
        token: String,
        client: PushUnregistrationTransport = PushRegistrationClient(),
    ): Boolean {

        val walletAddress = wallet.address.trim().lowercase()
        val publicKey = wallet.publicKeyHex.trim().lowercase()
        val challenge = client.createChallenge()
        val nowMs = System.currentTimeMillis().toULong()
        val preimage = PushAuthPreimage.buildWalletAuth(
            nonceHex = challenge.nonce,
            method = "DELETE",
            path = unregisterPath,
            token = token,
            platformRoles = emptyList(),
            localAddress = walletAddress,
            accounts = emptyList(),
            publicKey = publicKey,
            signerAddress = walletAddress,
            tsMs = nowMs,
            expiresAtMsExclusive = challenge.expiresAtMs,
        )
        // A null signature raises IllegalStateException, and nothing is sent.
        val signedAuth = walletRepository.signRawUtf8(preimage)
            ?: error("Wallet disappeared before FCM push unregister could be signed")

        val payload = PushUnregistrationPayload(
            deviceToken = token,
            auth = PushAuthPayload(
                walletPubkey = publicKey,
                walletAddress = walletAddress,
                nonce = challenge.nonce,
                timestampMs = nowMs,
                expiresAtMs = challenge.expiresAtMs,
                signature = signedAuth,
            ),
        )
        // Stored signatures are cleared only after unregister succeeds. The prefix clears entries
        // for every token of this wallet, not just this one.
        client.unregister(payload)
        clearRegistrationSignatures(
            appContext = walletRepository.appContextForDiagnostics(),
            walletAddress = walletAddress,
        )
        Log.i(tag, "Unregistered Android FCM token with AlneMex push indexer")
        return true
    }

    /**
     * Flattens the routes active now into an indexer scope, then describes the registration as an
     * intent: owner, identity sequence, token hash and scope hash. A fresh receipt for that intent
     * short-circuits the call unless forceRefresh is set; otherwise registration is retried and a
     * receipt is saved from the acknowledgement.
     */
    private suspend fun registerReceiveWatchFcmToken(
        walletRepository: WalletRepository,
        token: String,
        plan: WalletV2ReceiveWatchRegistrationPlan,
        forceRefresh: Boolean,
        client: PushReceiveWatchTransport,
    ): PushRegistrationResult {
        // Routes are taken as active at the current time, so a route that expires changes the
        // scope hash and therefore the intent.
        val routes =
            plan.activeRoutes(System.currentTimeMillis()).flatMap { registration ->
                registration.contextualRoutes.map {
                    PushContextualRoute(
                        peerAddress = it.peerAddress,
                        receiverAddress = it.receiverAddress,
                        aliases = it.aliases,
                    )
                }
            }
        val scope = IndexerReceiveWatchScopeContract.create(
            appBundleId = "com.alnemex.app",
            contextualRoutes = routes,
        )
        val intent = ReceiveWatchRegistrationIntent(
            service = ReceiveWatchService.IndexerContextual.wireValue,
            ownerAddress = plan.ownerAddress,
            identitySequence = plan.identitySequence,
            deviceTokenSha256 = ReceiveWatchSnapshotContract.hashDeviceToken(token),
            routeScopeSha256 = scope.sha256,
        )
        val appContext = walletRepository.appContextForDiagnostics()
        val receiptStore = ReceiveWatchRegistrationReceiptStore(appContext)
        val nowMs = System.currentTimeMillis()
        if (!forceRefresh) {
            val receipt = receiptStore.load(intent)
            // Freshness is judged against this intent, the current time and the same 15-minute
            // window as legacy signatures.
            if (receipt != null && receipt.isFresh(intent, nowMs, registrationSignatureFreshMillis)) {
                Log.i(
                    tag,
                    "Skipping fresh Wallet V2 FCM receive-watch registration; routes=${scope.contextualRoutes.size}",
                )
                return PushRegistrationResult(registered = true)
            }
        }
        // The old receipt is removed before the network call. If the call throws, no receipt is
        // left, and the next call will not skip.
        receiptStore.remove(intent)
        // Retries cover network failures and challenges the server reports as expired or already
        // consumed. Other errors propagate.
        val ack = withFreshReceiveWatchRetry(
            shouldRetry = { error ->
                isRetryablePushNetworkFailure(error) || isExpiredOrConsumedReceiveWatchChallenge(error)
            },
            operation = {
                registerReceiveWatchFcmTokenAck(
                    transport = client,
                    repository = walletRepository,
                    token = token,
                    scope = scope,
                    plan = plan,
                )
            },
        )
        // The receipt timestamp is taken after the acknowledgement, so the freshness window starts
        // when the registration was accepted.
        receiptStore.save(ReceiveWatchRegistrationReceipt.fromAcceptedAck(intent, ack, System.currentTimeMillis()))
        AlneMexPushRouteHealthStore(appContext).markRegistrationSuccess()
        runCatching {
            DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                level = "INFO",
                category = "push",
                event = "receive_watch_v2_registered",
                details = "platform=android; tokenType=fcm; sequence=${plan.identitySequence}; " +
                    "routes=${scope.contextualRoutes.size}; scope=${scope.sha256.take(12)}",
            )
        }
        Log.i(
            tag,
            "Registered Wallet V2 FCM receive-watch with push indexer; routes=${scope.contextualRoutes.size}",
        )
        return PushRegistrationResult(registered = true)
    }

    /**
     * Builds the same scope and intent as registration, so removing the receipt targets the entry
     * registration saved. Unlike registration, it never skips based on a receipt.
     */
    private suspend fun unregisterReceiveWatchFcmToken(
        walletRepository: WalletRepository,
        token: String,
        plan: WalletV2ReceiveWatchRegistrationPlan,
        client: PushReceiveWatchTransport,
    ): Boolean {
        val routes =
            plan.activeRoutes(System.currentTimeMillis()).flatMap { registration ->
                registration.contextualRoutes.map {
                    PushContextualRoute(
                        peerAddress = it.peerAddress,
                        receiverAddress = it.receiverAddress,
                        aliases = it.aliases,
                    )
                }
            }
        val scope = IndexerReceiveWatchScopeContract.create(
            appBundleId = "com.alnemex.app",
            contextualRoutes = routes,
        )
        val intent = ReceiveWatchRegistrationIntent(
            service = ReceiveWatchService.IndexerContextual.wireValue,
            ownerAddress = plan.ownerAddress,
            identitySequence = plan.identitySequence,
            deviceTokenSha256 = ReceiveWatchSnapshotContract.hashDeviceToken(token),
            routeScopeSha256 = scope.sha256,
        )
        val ack = withFreshReceiveWatchRetry(
            shouldRetry = { error ->
                isRetryablePushNetworkFailure(error) || isExpiredOrConsumedReceiveWatchChallenge(error)
            },
            operation = {
                unregisterReceiveWatchFcmTokenAck(
                    transport = client,
                    repository = walletRepository,
                    token = token,
                    scope = scope,
                )
            },
        )
        // The receipt is removed only after an acknowledgement; if the retries give up, the
        // exception propagates and the receipt stays.
        ReceiveWatchRegistrationReceiptStore(walletRepository.appContextForDiagnostics()).remove(intent)
        Log.i(
            tag,
            "Unregistered Wallet V2 FCM receive-watch from push indexer; sequence=${ack.acceptedSequence}",
        )
        return true
    }

    /**
     * Builds a canonical text of the schema tag, token, wallet and each route, then hashes it.
     * Routes are sorted by peer and then receiver, and aliases are trimmed, lowercased, stripped
     * of empties and sorted, so reordering the input does not change the result. Example: aliases
     * [" Bob", "", "alice"] become "alice,bob". Changing the schema string changes every
     * signature, which forces re-registration.
     */
    private fun registrationSignature(
        token: String,
        walletAddress: String,
        contextualRoutes: List<PushContextualRoute>,
    ): String {
        val parts =
            mutableListOf(
                "schema=route-alias-v6",
                "token=${token.trim()}",
                "wallet=${walletAddress.trim().lowercase()}",
            )
        contextualRoutes
            .sortedWith(compareBy<PushContextualRoute> { it.peerAddress }.thenBy { it.receiverAddress })
            .forEach { route ->
                val aliases =
                    route.aliases
                        .map { it.trim().lowercase() }
                        .filter { it.isNotEmpty() }
                        .sorted()
                        .joinToString(",")
                parts.add(
                    "route=${route.peerAddress.trim().lowercase()}|${route.receiverAddress.trim().lowercase()}|$aliases",
                )
            }
        // Lines are joined with newlines before hashing, so the stored value is always 64 hex
        // characters whatever the route count.
        return sha256Hex(parts.joinToString("\n"))
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private fun registrationSignaturePrefs(context: Context) =
        context.getSharedPreferences(registrationSignaturePreferences, Context.MODE_PRIVATE)

    private fun registrationSignatureKey(
        walletAddress: String,
        token: String,
    ): String =
        "fcm:${walletAddress.trim().lowercase()}:${sha256Hex(token.trim()).take(16)}"

    private fun registrationSignatureSavedAtKey(signatureKey: String): String =
        "$signatureKey:saved_at_ms"

    private fun registrationStatusCheckedAtKey(signatureKey: String): String =
        "$signatureKey:status_checked_at_ms"

    /**
     * Removes every preference for the wallet under any token. The saved_at and status_checked_at
     * keys extend the signature key, so they share the prefix and are removed too.
     */
    private fun clearRegistrationSignatures(
        appContext: Context,
        walletAddress: String,
    ) {
        val prefix = "fcm:${walletAddress.trim().lowercase()}:"
        val prefs = registrationSignaturePrefs(appContext)
        val editor = prefs.edit()
        // prefs.all is a snapshot taken before the removals are queued on the editor.
        prefs.all.keys
            .filter { it.startsWith(prefix) }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Returns lowercase hex with two characters per byte: 64 characters for SHA-256. The mask maps
     * a signed byte such as -1 to 255, so it formats as "ff" instead of a sign-extended value.
     */
    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return buildString(digest.size * 2) {
            digest.forEach { byte ->
                append("%02x".format(byte.toInt() and 0xff))
            }
        }
    }
}
