/*
 * Which storage a delete-all run worked on, reported in each result.
 */
package com.alnemex.android.backup

enum class AlneMexBackupDeletionTarget {
    SelectedDocumentTree,
    DefaultMediaStore,
}
