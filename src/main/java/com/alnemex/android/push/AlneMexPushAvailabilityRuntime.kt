/*
 * Samples the device's notification state into an AlneMexPushAvailabilityObservation, resolves it
 * through AlneMexPushAvailabilityPolicy and caches the result in one volatile field that current
 * and the fallback flags read. The cached value stays Unknown until refresh or setForTests first
 * writes it.
 */
package com.alnemex.android.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Process-local projection of the local notification observables.
 */
object AlneMexPushAvailabilityRuntime {
  private const val permissionPrefsName = "alnemex_notification_permission"
  private const val permissionAskedKey = "post_notifications_asked_v1"

  /**
   * Volatile so a value written by refresh on one thread is seen by reads of current on others.
   */
  @Volatile private var availability: AlneMexPushAvailability = AlneMexPushAvailability.Unknown

  val current: AlneMexPushAvailability
    get() = availability

  val noPushFallbackActive: Boolean get() = availability.noPushFallbackActive
  val newFastOutboundAllowed: Boolean get() = !noPushFallbackActive

  fun refresh(context: Context, permissionRequestInFlight: Boolean = false): AlneMexPushAvailability {
    val appContext = context.applicationContext
    // Before Android 13 there is no runtime notification permission, so granted and asked are
    // forced true and only areNotificationsEnabled decides.
    val runtimeRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    val permissionGranted = !runtimeRequired || ContextCompat.checkSelfPermission(
      appContext,
      Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
    // The asked flag is only read here; while it is false on Android 13 or later and permission is
    // not granted, the policy returns Unknown.
    val permissionAsked = !runtimeRequired || appContext
      .getSharedPreferences(permissionPrefsName, Context.MODE_PRIVATE)
      .getBoolean(permissionAskedKey, false)

    val observation = AlneMexPushAvailabilityObservation(
      runtimePermissionRequired = runtimeRequired,
      permissionGranted = permissionGranted,
      notificationsEnabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled(),
      permissionPromptEvaluated = permissionAsked,
      permissionRequestInFlight = permissionRequestInFlight,
    )
    availability = AlneMexPushAvailabilityPolicy.resolve(observation)
    return availability
  }

  internal fun setForTests(value: AlneMexPushAvailability) {
    availability = value
  }
}
