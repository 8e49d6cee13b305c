package com.alnemex.android.growth

/** Presentation chosen for the chat-zero panel. */
enum class GrowthChatZeroSurface { HiddenWhileInventoryLoads, GrowthEmpty, LegacyFallback }
