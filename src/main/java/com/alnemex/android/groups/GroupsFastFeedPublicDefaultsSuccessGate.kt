package com.alnemex.android.groups

class GroupsFastFeedPublicDefaultsSuccessGate(
  private val minIntervalMillis: Long,
  private val maxIdentityCount: Int = 32
) {
  private val successfulAtMillisByIdentity = LinkedHashMap<String, Long>()

  fun freshAgeMillisOrNull(identityKey: String, nowMillis: Long): Long? {
    val successfulAt = successfulAtMillisByIdentity[identityKey] ?: return null
    val ageMillis = nowMillis - successfulAt
    // A success time later than now, as after a clock moved back, counts as not fresh.
    if (ageMillis < 0L) return null
    val freshUntilMillis = minIntervalMillis.coerceAtLeast(0L)
    // With interval 60000 and success at 1000, now 30000 gives 29000 and now 61000 gives null.
    return ageMillis.takeIf { it < freshUntilMillis }
  }

  fun recordSuccess(identityKey: String, nowMillis: Long) {
    // Remove first so the entry moves to the end of the insertion order.
    successfulAtMillisByIdentity.remove(identityKey)
    successfulAtMillisByIdentity[identityKey] = nowMillis
    // At least one entry is kept, so the newest success survives.
    val limit = maxIdentityCount.coerceAtLeast(1)
    // Evict the oldest entries until the map fits the limit.
    while (successfulAtMillisByIdentity.size > limit) {
      val oldest = successfulAtMillisByIdentity.keys.first()
      successfulAtMillisByIdentity.remove(oldest)
    }
  }
}
