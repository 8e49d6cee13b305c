/*
 * Accepts a recovered presentation entity and returns Unit without using it.
 */
package com.alnemex.android.db

private suspend fun collectRecoveredPresentation(entity: TimelinePayloadPresentationEntity) = Unit
