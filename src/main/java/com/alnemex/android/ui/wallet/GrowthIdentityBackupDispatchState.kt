package com.alnemex.android.ui.wallet

/**
 * Per-root holder for identity-backup dispatch; the root state keeps one for its lifetime.
 */
internal class GrowthIdentityBackupDispatchState
