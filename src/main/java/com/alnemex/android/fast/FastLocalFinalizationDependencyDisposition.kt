/*
 * Three possible states of a finalization dependency: satisfied, waiting or failed.
 */
package com.alnemex.android.fast

internal enum class FastLocalFinalizationDependencyDisposition {
	Satisfied,
	Waiting,
	Failed
}
