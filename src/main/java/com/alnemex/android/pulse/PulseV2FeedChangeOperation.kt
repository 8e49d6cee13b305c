/*
 * Names the two kinds of change a feed change entry can carry.
 */
package com.alnemex.android.pulse

enum class PulseV2FeedChangeOperation { Upsert, Remove }
