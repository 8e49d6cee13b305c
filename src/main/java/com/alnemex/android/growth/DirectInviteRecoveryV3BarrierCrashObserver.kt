/*
 * Receives a Point for each moment before and after the acceptance CAS, local materialization,
 * materialized CAS, external release and released CAS. As a fun interface, it can be passed as a
 * lambda.
 */
package com.alnemex.android.growth

internal fun interface DirectInviteRecoveryV3BarrierCrashObserver {
    fun observe(point: Point)

    enum class Point {
        BeforeAcceptanceCas,
        AfterAcceptanceCas,
        BeforeLocalMaterialization,
        AfterLocalMaterialization,
        BeforeMaterializedCas,
        AfterMaterializedCas,
        BeforeExternalRelease,
        AfterExternalRelease,
        BeforeReleasedCas,
        AfterReleasedCas,
    }
}
