/*
 * Single shared visibility coordinator used by the push navigation inbox.
 */
@file:JvmName("AlneMexPushChatNavigationPolicyKt")

package com.alnemex.android.push

val AlneMexPushChatNavigationVisibility = AlneMexPushChatNavigationVisibilityCoordinator()
