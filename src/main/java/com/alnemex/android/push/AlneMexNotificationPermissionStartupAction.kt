/*
 * Startup choice for notification permission: do nothing, or ask the system.
 */
package com.alnemex.android.push

enum class AlneMexNotificationPermissionStartupAction {
    None,
    RequestSystemPermission,
}
