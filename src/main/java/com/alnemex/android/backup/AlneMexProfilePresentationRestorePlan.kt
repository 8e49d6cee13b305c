/*
 * Pairs a restore sidecar object with source files keyed by hash.
 */
package com.alnemex.android.backup

import java.io.File
import org.json.JSONObject

data class AlneMexProfilePresentationRestorePlan(
  val sidecar: JSONObject,
  val sourceByHash: Map<String, File>
)
