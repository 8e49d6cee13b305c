package com.alnemex.android.profile

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import java.util.Locale

internal const val maxProfileAvatarOwnersPerConsumer = 512

internal const val maxMergedProfileAvatarOwners = 1_024

internal const val profileAvatarOwnersPerSlice = 8

internal fun boundedProfileAvatarInterestOwners(
  stableOwnerAddresses: Collection<String>,
  maximumCount: Int = maxProfileAvatarOwnersPerConsumer
): Set<String> {
  require(maximumCount >= 0)
  // Owners are normalized before dedup, so " ABC" and "abc" count once; blanks and "group:" owners
  // drop out, first-seen order is kept.
  return stableOwnerAddresses.asSequence()
    .map(::normalizedOwner)
    .filter { owner -> owner.isNotEmpty() && !owner.startsWith(prefix = "group:") }
    .distinct()
    .take(maximumCount)
    .toCollection(linkedSetOf())
}

internal fun mayRunProfileAvatarSlice(gate: ProfileAvatarExecutionGate): Boolean =
  gate.appForeground && gate.interactionIdle && gate.thermalStatus < 2

internal fun profileAvatarOwnerSlice(
  orderedOwners: List<String>,
  offset: Int,
  limit: Int = profileAvatarOwnersPerSlice
): ProfileAvatarOwnerSlice {
  val bounded = offset.coerceIn(minimumValue = 0, maximumValue = orderedOwners.size)
  // Limit is clamped to 1..8, so a slice always advances until the list ends; e.g. 20 owners,
  // offset 16 gives 16..20 with done = true.
  val nextBounded = (bounded + limit.coerceIn(minimumValue = 1, maximumValue = profileAvatarOwnersPerSlice))
    .coerceAtMost(orderedOwners.size)
  val subset = orderedOwners.subList(bounded, nextBounded)
  return ProfileAvatarOwnerSlice(subset, nextBounded, nextBounded >= orderedOwners.size)
}

internal fun normalizedOwner(owner: String?): String = owner?.trim()?.lowercase(Locale.US).orEmpty()

internal fun isProfileAvatarAppForeground(): Boolean =
  ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState).importance <=
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

internal fun currentProfileAvatarThermalStatus(context: Context): Int =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    // Below Q, or with no PowerManager, status reads as NONE and never blocks slices.
    context.getSystemService(PowerManager::class.java)
      ?.currentThermalStatus
      ?: PowerManager.THERMAL_STATUS_NONE
  } else PowerManager.THERMAL_STATUS_NONE
