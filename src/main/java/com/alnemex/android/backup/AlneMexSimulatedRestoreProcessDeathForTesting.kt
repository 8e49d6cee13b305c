/*
 * An Error that names a restore checkpoint, so catch blocks for Exception do not catch it.
 */
package com.alnemex.android.backup

class AlneMexSimulatedRestoreProcessDeathForTesting(val checkpoint: String) :
    Error("backup_test_simulated_process_death:$checkpoint")
