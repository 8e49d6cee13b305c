package com.alnemex.android.groups

import android.content.Context
import android.util.Log
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.push.AlneMexFcmTokenRuntime
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

object GroupsFastFeedRuntime {
  private val registrationMutex = Mutex()

  suspend fun registerFcmToken(
    context: Context,
    walletRepository: WalletRepository,
    token: String,
    forceRefresh: Boolean,
    client: GroupsFastFeedNetworking,
  ): GroupsFastFeedRegistrationRuntimeResult {
    // The mutex makes concurrent calls run one at a time, so two callers cannot both miss the
    // saved signature and register the same route twice.
    return registrationMutex.withLock {
      val appContext = context.applicationContext
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      if (!GroupsFastFeedFeatureFlags.enabled) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "feature_disabled")
      }
      val database = AlneMexDatabaseProvider.get(appContext)
      val syncIdentity = syncIdentity(appContext, walletRepository)
        ?: return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "identity_missing")
      // Push permission is checked again after each step that can take time, so turning push off
      // partway through stops the registration before the request is sent.
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      bootstrapPublicDefaultsIfDue(appContext, "fcm_registration", client)
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      val repository = GroupsFastFeedLocalRepository(
        stateStore = GroupsFastFeedRoomStateStore(SyncStateRepository(database), database),
      )
      // Ids are trimmed, blanks dropped, duplicates removed and the rest sorted, so the same set
      // of groups always reaches syncRegistrations in the same order.
      val groupIds = GroupRepository(database)
        .listPushRegistrationEligibleGroupIds(syncIdentity.wallet)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .sorted()
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      if (groupIds.isEmpty()) {
        log(appContext, "groups_fast_feed_registration_skipped_no_groups")
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "no_groups")
      }
      val preferenceStore = GroupNotificationPreferencesStore(appContext)
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      val registrations = repository.syncRegistrations(
        groupIds = groupIds,
        isPreferenceEnabled = { groupId -> preferenceStore.isEnabled(groupId) },
      )
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      // Groups can be eligible and still yield no registrations after the per-group preference
      // check, which is reported as no_groups too.
      if (registrations.isEmpty()) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "no_groups")
      }
      val suppliedToken = token.trim()
      val notificationPath = selectCurrentGroupsFcmToken(
        suppliedToken = suppliedToken,
        currentToken = AlneMexFcmTokenRuntime.currentTokenOrNull(),
      )
      // Only hash prefixes of the tokens are logged, never the raw values.
      if (notificationPath != suppliedToken) {
        Log.i(
          "AlneMexGroupsFastFeed",
          "Replacing stale Groups FCM registration token supplied=${sha256Hex(suppliedToken).take(12)} current=${sha256Hex(notificationPath).take(12)}",
        )
      }
      val signature = groupsRegistrationSignature(
        wallet = syncIdentity.wallet,
        deviceId = syncIdentity.deviceId,
        fcmToken = notificationPath,
        registrations = registrations,
      )
      val preferences = appContext.getSharedPreferences("alnemex_groups_fcm_registration_signatures_v1", Context.MODE_PRIVATE)
      // Each wallet and token pair has its own saved signature. A wallet " 0xAB " becomes "0xab:"
      // plus the first 16 hex characters of the token hash, so a new token never counts as fresh.
      val tokenScope = "${syncIdentity.wallet.trim().lowercase(Locale.US)}:${sha256Hex(notificationPath).take(16)}"
      val signatureKey = "signature:$tokenScope"
      val timestampKey = "$signatureKey:saved_at_ms"
      val savedAt = preferences.getLong(timestampKey, 0L)
      // A saved time later than the current clock gives an age of 0, which counts as fresh.
      val age = (System.currentTimeMillis() - savedAt).coerceAtLeast(0L)
      // Skip re-registering when the same signature was saved within the last 15 minutes.
      if (!forceRefresh && savedAt > 0L && age < 900_000L && preferences.getString(signatureKey, null) == signature) {
        Log.i("AlneMexGroupsFastFeed", "Skipping unchanged Groups FCM registration; groups=${registrations.size} ageMs=$age")
        return@withLock GroupsFastFeedRegistrationRuntimeResult(
          accepted = true,
          registeredGroups = registrations.size,
          skippedReason = "fresh",
        )
      }
      Log.i(
        "AlneMexGroupsFastFeed",
        "Registering Groups FCM route device=${syncIdentity.deviceId} tokenFingerprint=${sha256Hex(notificationPath).take(12)} groups=${registrations.size}",
      )
      if (!pushRegistrationAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
      }
      // On failure no signature is saved, so the next call sends the request again.
      val result = runCatching {
          client.register(
            GroupsFastFeedRegisterRequest(
              syncIdentity.wallet,
              syncIdentity.deviceId,
              "fcm",
              notificationPath,
              registrations,
              true,
              signature = syncIdentity.signature,
            ),
          )
        }
        .getOrElse { error ->
          if (!pushRegistrationAllowed(appContext)) {
            return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, skippedReason = "push_disabled")
          }
          Log.w("AlneMexGroupsFastFeed", "Failed to register Groups Fast Feed FCM token", error)
          // The error message is cut to 180 characters before it is logged.
          log(appContext, "groups_fast_feed_registration_failed", message = error.message.orEmpty().take(180), level = "WARN")
          return@withLock GroupsFastFeedRegistrationRuntimeResult(accepted = false, registeredGroups = registrations.size, skippedReason = "request_failed")
        }
      // A rejected token is not saved, so the next call does not skip it as fresh.
      if (!result.tokenRejected) {
        preferences.edit()
          .putString(signatureKey, signature)
          .putLong(timestampKey, System.currentTimeMillis())
          .apply()
      }
      log(
        appContext,
        "groups_fast_feed_registered",
        message = "groups=${result.registeredGroups}; expiresAt=${result.expiresAtMillis}; device=${syncIdentity.deviceId}; token=${sha256Hex(notificationPath).take(12)}; rejected=${result.tokenRejected}",
      )
      GroupsFastFeedRegistrationRuntimeResult(
        accepted = !result.tokenRejected,
        registeredGroups = result.registeredGroups,
        skippedReason = if (result.tokenRejected) "token_rejected" else null,
        tokenRejected = result.tokenRejected,
      )
    }
  }

}
