package com.alnemex.android.i18n

// Builds the combined Slovak translation map by merging the seven chunk maps in order.
object AlneMexTextExtraTranslations_sk {
  /**
   * On duplicate keys the later chunk wins; built once, on first access.
   */
  val map: Map<String, String> by lazy { buildMap { putAll(chunk0()); putAll(chunk1()); putAll(chunk2()); putAll(chunk3()); putAll(chunk4()); putAll(chunk5()); putAll(chunk6()) } }
}
