/*
 * Lists the identity load states, each paired with the lowercase wireName string it carries.
 */
package com.alnemex.android.growth

enum class GrowthIdentityLoadState(val wireName: String) {
    Loading("loading"),
    Absent("absent"),
    Present("present"),
    Failed("failed"),
}
