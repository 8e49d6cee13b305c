/*
 * Step outcomes for maintenance generation: proceed, yield then proceed, or finish.
 */
package com.alnemex.android.db

enum class PresentationMaintenanceGenerationAction {
    Continue,
    YieldAndContinue,
    Complete
}
