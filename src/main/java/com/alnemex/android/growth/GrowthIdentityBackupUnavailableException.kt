package com.alnemex.android.growth

/**
 * Failure for the user-owned backup provider.
 */
class GrowthIdentityBackupUnavailableException : Exception()
