/*
 * Accepts only a detected protection that matches the expected one whenever one is given.
 */
package com.alnemex.android.backup

internal object AlneMexBackupCandidateProtectionPolicy {
    fun accepts(detected: AlneMexBackupProtection?, expected: AlneMexBackupProtection?): Boolean =
        detected != null && (expected == null || detected == expected)
}
