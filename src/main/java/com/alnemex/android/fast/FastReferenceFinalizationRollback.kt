/*
 * Declares an unchecked exception with no message or cause, visible only within this module.
 */
package com.alnemex.android.fast

internal class FastReferenceFinalizationRollback : RuntimeException()
