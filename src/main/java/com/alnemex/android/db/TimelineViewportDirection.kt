/*
 * Three viewport states: toward older entries, toward newer entries, or Idle.
 */
package com.alnemex.android.db

enum class TimelineViewportDirection { TowardOlder, TowardNewer, Idle }
