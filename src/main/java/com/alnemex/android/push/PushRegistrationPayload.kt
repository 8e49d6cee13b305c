/*
 * Carries one registration request: the device token, the addresses to watch, contextual routes
 * and an auth block, with replaceWalletDevices defaulting to false.
 */
package com.alnemex.android.push

internal data class PushRegistrationPayload(
    val deviceToken: String,
    val watchedAddresses: List<String>,
    val watchPulseReplyAddresses: List<String>,
    val primaryAddress: String,
    val aliases: List<String>,
    val contextualRoutes: List<PushContextualRoute>,
    val replaceWalletDevices: Boolean = false,
    val auth: PushAuthPayload,
)
