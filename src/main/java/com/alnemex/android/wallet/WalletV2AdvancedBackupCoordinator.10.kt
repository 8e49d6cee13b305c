package com.alnemex.android.wallet

import android.content.Context
import android.system.Os
import android.system.OsConstants
import androidx.room.RoomDatabase
import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity
import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerBackupSnapshot
import com.alnemex.android.wallet.ledger.PaymentValuationBackupSnapshot
import com.alnemex.android.wallet.programmablebackup.NativeProgrammableBackupLifecycleProjector
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialBatch
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupTypedLifecycle
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupVaultLifecycleRestoreCandidate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

private const val advancedPersistentPackageVersion = 1
private val advancedPersistentPackageMagic = "ALNEMEX_ADVANCED_SQLITE_PACKAGE_V1".toByteArray(Charsets.US_ASCII)

internal suspend fun applyProgrammable(
    stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
    value: WalletV2ProgrammableProtectionBackup,
) {
    // singleOrNull is null for zero bundles and for several bundles, so either case clears all
    // four stores.
    val bundle = value.bundles.singleOrNull()
    if (bundle != null) {
        stores.programmableRestore.restoreCanonicalBackupPostimage(
            bundle.canonicalBundleJson.toByteArray(StandardCharsets.UTF_8),
        )
        return
    }
    stores.material.replaceBackupPostimage(value.walletRootId, null)
    stores.vault.replaceProgrammableBackupPostimage(value.walletRootId, emptyList())
    stores.scheduled.replaceProgrammableBackupPostimage(value.walletRootId, emptyList())
    stores.inactivity.replaceProgrammableBackupPostimage(value.walletRootId, emptyList())
}

internal suspend fun requireProgrammablePostimage(
    stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
    expected: WalletV2ProgrammableProtectionBackup,
) {
    // Each store must already hold exactly what applying expected would produce, in the same
    // id-sorted order.
    val postimage = expectedProgrammablePostimage(expected)
    require(stores.material.snapshot(expected.walletRootId).materialContentEquals(postimage.material))
    require(stores.scheduled.programmableBackupStates(expected.walletRootId) == postimage.scheduled)
    require(stores.vault.programmableBackupStates(expected.walletRootId) == postimage.vaults)
    require(stores.inactivity.programmableBackupStates(expected.walletRootId) == postimage.inactivity)
}

private fun expectedProgrammablePostimage(
    expected: WalletV2ProgrammableProtectionBackup,
): ExpectedProgrammablePostimage {
    val bundleBackup = expected.bundles.singleOrNull()
        ?: return ExpectedProgrammablePostimage(null, emptyList(), emptyList(), emptyList())
    val bundle = ProgrammableBackupMaterialNativeJson.decode(
        bundleBackup.canonicalBundleJson.toByteArray(StandardCharsets.UTF_8),
    )
    require(bundle.backupId == bundleBackup.backupId)
    require(bundle.exportedAtMillis == bundleBackup.exportedAtMillis)
    require(bundle.snapshot.walletRootId == expected.walletRootId)
    require(
        (expected.network == "testnet" && bundle.snapshot.network.wireValue == "testnet-10") ||
            (expected.network == "mainnet" && bundle.snapshot.network.wireValue == "devnet"),
    )
    val projections = NativeProgrammableBackupLifecycleProjector().preflightAndProject(bundle.snapshot)
    // Every contract in the bundle must project to exactly one lifecycle, in the same order.
    require(projections.map { it.contractId } == bundle.snapshot.contracts.map { it.contractId })
    // Sorted by id so the list compares with == against the store's states.
    val scheduled = projections
        .mapNotNull { (it.lifecycle as? ProgrammableBackupTypedLifecycle.ScheduledPayment)?.state }
        .sortedBy { it.jobId }
    val vaults = projections
        .mapNotNull { projection ->
            (projection.lifecycle as? ProgrammableBackupTypedLifecycle.Vault)?.let {
                ProgrammableBackupVaultLifecycleRestoreCandidate(it.current, it.previous)
            }
        }
        .sortedBy { it.current.vaultId }
    val inactivity = projections
        .mapNotNull { projection ->
            (projection.lifecycle as? ProgrammableBackupTypedLifecycle.InactivityVault)?.let {
                ProgrammableBackupInactivityVaultRestoreCandidate(it.current, it.previous)
            }
        }
        .sortedBy { it.current.state.vaultId }
    return ExpectedProgrammablePostimage(bundle.snapshot, scheduled, vaults, inactivity)
}

/**
 * Elements are compared with contentEquals, not ==, so matching contents count as equal.
 */
private fun ProgrammableBackupMaterialBatch?.materialContentEquals(other: ProgrammableBackupMaterialBatch?): Boolean {
    if (this == null || other == null) {
        return this == null && other == null
    }
    return walletRootId == other.walletRootId &&
        network == other.network &&
        artifacts.size == other.artifacts.size &&
        contracts.size == other.contracts.size &&
        artifacts.zip(other.artifacts).all { (left, right) -> left.contentEquals(right) } &&
        contracts.zip(other.contracts).all { (left, right) -> left.contentEquals(right) }
}

private fun PaymentLedgerBackupSnapshot.toBackup(network: String): WalletV2PaymentLedgerBackup =
    WalletV2PaymentLedgerBackup(1, walletRootId, network, intents, events, transactionBindings, revisions)

private fun WalletV2PaymentLedgerBackup.toSnapshot(): PaymentLedgerBackupSnapshot =
    PaymentLedgerBackupSnapshot(walletRootId, intents, events, transactionBindings, revisions)

private fun PaymentValuationBackupSnapshot.toBackup(network: String): WalletV2PaymentValuationBackup =
    WalletV2PaymentValuationBackup(
        1,
        walletRootId,
        network,
        valuations,
        revisions,
        acquisitionLots,
        allocationPlans,
        allocations,
    )

private fun WalletV2PaymentValuationBackup.toSnapshot(): PaymentValuationBackupSnapshot =
    PaymentValuationBackupSnapshot(walletRootId, valuations, revisions, acquisitionLots, allocationPlans, allocations)

/**
 * Keeps only entries for the given contact ids; owners are not carried over.
 */
internal fun WalletIdentityBackupSnapshot.toBackup(
    walletRootId: String,
    network: String,
    stableContactIds: Set<String>,
): WalletV2IdentityContinuityBackup =
    WalletV2IdentityContinuityBackup(
        1,
        walletRootId,
        network,
        contacts.filter { it.stableContactId in stableContactIds },
        history.filter { it.stableContactId in stableContactIds },
        chatBindings.filter { it.stableContactId in stableContactIds },
        deliveryCheckpoints.filter { it.stableContactId in stableContactIds },
    )

/**
 * Sorts every list into a fixed order, so snapshots compare equal regardless of retrieval order.
 */
internal fun WalletIdentityBackupSnapshot.normalizedIdentity(): WalletIdentityBackupSnapshot =
    copy(
        contacts.sortedBy { it.stableContactId },
        history.sortedWith(
            compareBy<WalletIdentityHistoryEntity> { it.stableContactId }.thenBy { it.identityAddress },
        ),
        chatBindings.sortedBy { it.stableContactId },
        deliveryCheckpoints.sortedWith(
            compareBy<WalletIdentityDeliveryEntity> { it.stableContactId }
                .thenBy { it.sequence }
                .thenBy { it.deliveryPacketId },
        ),
        owners.sortedWith(
            compareBy<WalletIdentityBackupOwnerEntity> { it.walletRootId }.thenBy { it.stableContactId },
        ),
    )

/**
 * Locale.US keeps lowercasing independent of the device locale, such as Turkish dotted i.
 */
internal fun String.canonicalAddress(): String = trim().lowercase(Locale.US)

internal fun checkpointAndCaptureDatabasePackage(
    context: Context,
    databaseName: String,
    database: RoomDatabase,
): ByteArray {
    // A TRUNCATE checkpoint copies every WAL frame into the main file and empties the WAL, so the
    // main file alone holds the database. A busy flag of 0 and matching frame counts mean no frame
    // was left behind.
    database.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor ->
        require(cursor.moveToFirst())
        // Columns: busy flag, frames in the WAL, frames checkpointed.
        val busy = cursor.getInt(0)
        val logFrames = cursor.getInt(1)
        val checkpointedFrames = cursor.getInt(2)
        require(busy == 0 && logFrames == checkpointedFrames)
        require(!cursor.moveToNext())
    }
    val databaseFile = context.getDatabasePath(databaseName)
    require(databaseFile.isFile)
    require(databaseFile.length() in 1L..16L * 1024L * 1024L)
    // Syncs the file to disk before its bytes are read as the captured image.
    RandomAccessFile(databaseFile, "rw").use { it.fd.sync() }
    val bytes = databaseFile.readBytes()
    // The size is checked again on the bytes actually read, because the file can change after its
    // length was checked.
    require(bytes.isNotEmpty() && bytes.size <= 16 * 1024 * 1024)
    val walFile = File(databaseFile.path + "-wal")
    // A non-empty WAL after the checkpoint means a write arrived in between. The copy is zeroed
    // before throwing so it does not linger.
    if (walFile.exists() && walFile.length() > 0L) {
        bytes.fill(0)
        throw IllegalStateException("wallet_v2_advanced_checkpoint_wal_not_empty")
    }
    try {
        return encodeAdvancedPersistentPackage(bytes, null)
    } finally {
        // Zeroes the read buffer whether or not encoding succeeds; the returned package still
        // holds its own copy.
        bytes.fill(0)
    }
}

/**
 * Returns null when no database file exists. Throws if the two reads differ.
 */
internal fun captureStableAdvancedPersistentPackage(database: File): ByteArray? {
    // Two identical reads show that nothing wrote to the database in between.
    val first = readAdvancedPersistentFiles(database)
    val second = readAdvancedPersistentFiles(database)
    try {
        check(first.contentEquals(second)) { "wallet_v2_advanced_database_not_quiescent" }
        return first?.let { encodeAdvancedPersistentPackage(it.database, it.wal) }
    } finally {
        first?.clear()
        second?.clear()
    }
}

private fun readAdvancedPersistentFiles(database: File): AdvancedPersistentPackage? {
    val databaseFile = database.absoluteFile
    val walFile = File(database.path + "-wal").absoluteFile
    val shmFile = File(database.path + "-shm").absoluteFile
    // Each of the database, -wal and -shm paths must be a non-link inside the database's own
    // canonical directory.
    val parent = requireNotNull(databaseFile.parentFile).canonicalFile
    for (file in listOf(databaseFile, walFile, shmFile)) {
        if (Files.isSymbolicLink(file.toPath()) || file.canonicalFile.parentFile != parent) {
            throw IllegalStateException("wallet_v2_advanced_database_path_invalid")
        }
    }
    val canonicalDatabase = databaseFile.canonicalFile
    val canonicalWal = walFile.canonicalFile
    if (!canonicalDatabase.exists()) {
        // A WAL without a database is an error rather than a missing database.
        if (canonicalWal.exists()) {
            throw IllegalStateException("wallet_v2_advanced_database_orphan_wal")
        }
        return null
    }
    require(canonicalDatabase.isFile)
    require(canonicalDatabase.length() in 1L..16L * 1024L * 1024L)
    val databaseBytes = canonicalDatabase.readBytes()
    var walBytes: ByteArray? = null
    if (canonicalWal.exists()) {
        require(canonicalWal.isFile)
        require(canonicalWal.length() in 0L..16L * 1024L * 1024L)
        // An empty WAL is treated as absent, so it encodes as -1.
        walBytes = canonicalWal.readBytes().takeIf { it.isNotEmpty() }
    }
    return AdvancedPersistentPackage(databaseBytes, walBytes)
}

/**
 * Two nulls are equal, meaning both reads found no database.
 */
private fun AdvancedPersistentPackage?.contentEquals(other: AdvancedPersistentPackage?): Boolean {
    if (this == null || other == null) {
        return this == null && other == null
    }
    if (!database.contentEquals(other.database)) {
        return false
    }
    if (wal != null && other.wal != null) {
        return wal.contentEquals(other.wal)
    }
    return wal == null && other.wal == null
}

// Layout: magic, version, database length, WAL length (-1 when absent), database bytes, WAL bytes.
private fun encodeAdvancedPersistentPackage(database: ByteArray, wal: ByteArray?): ByteArray {
    require(database.isNotEmpty())
    require(database.size <= 16 * 1024 * 1024)
    require(wal == null || wal.size <= 16 * 1024 * 1024)
    return ByteArrayOutputStream().use { stream ->
        DataOutputStream(stream).use { output ->
            output.write(advancedPersistentPackageMagic)
            output.writeInt(advancedPersistentPackageVersion)
            output.writeInt(database.size)
            output.writeInt(wal?.size ?: -1)
            output.write(database)
            if (wal != null) {
                output.write(wal)
            }
        }
        // The whole package, including the header, is capped at 28 MiB, so the database and the
        // WAL cannot both be near their 16 MiB limits.
        stream.toByteArray().also { require(it.size <= 28 * 1024 * 1024) }
    }
}

internal fun decodeAdvancedPersistentPackage(raw: ByteArray): AdvancedPersistentPackage {
    require(raw.size in 1..28 * 1024 * 1024)
    return DataInputStream(ByteArrayInputStream(raw)).use { input ->
        val magic = ByteArray(advancedPersistentPackageMagic.size)
        // readFully throws EOFException on input shorter than the 44-byte header (32-byte magic
        // plus three ints), so the header is read before any field is checked.
        input.readFully(magic)
        val version = input.readInt()
        val databaseLength = input.readInt()
        val walLength = input.readInt()
        require(MessageDigest.isEqual(magic, advancedPersistentPackageMagic))
        require(version == advancedPersistentPackageVersion)
        require(databaseLength in 1..16 * 1024 * 1024)
        // An absent WAL is encoded as -1; a declared length of 0 is not accepted.
        require(walLength == -1 || walLength in 1..16 * 1024 * 1024)
        // The bytes left after the header must equal the declared payload exactly, so trailing or
        // missing data is rejected. With a 4096-byte database and no WAL, walLength -1 counts as
        // 0, so exactly 4096 bytes must remain.
        require(input.available() == walLength.coerceAtLeast(0) + databaseLength)
        val databaseBytes = ByteArray(databaseLength)
        input.readFully(databaseBytes)
        val walBytes = walLength.takeIf { it >= 0 }?.let { length ->
            ByteArray(length).also { input.readFully(it) }
        }
        AdvancedPersistentPackage(databaseBytes, walBytes)
    }
}

internal fun atomicRestoreAdvancedFile(target: File, bytes: ByteArray) {
    val parent = requireNotNull(target.parentFile)
    // The temporary file sits in the target's directory, so the rename stays on one filesystem and
    // replaces the target in one step. The random UUID keeps concurrent restores from sharing a
    // name.
    val temporary = File(parent, ".${target.name}.${UUID.randomUUID()}.restore-image")
    try {
        FileOutputStream(temporary).use { stream ->
            stream.write(bytes)
            stream.flush()
            // Data is synced before the rename, so the target never names a partly written file.
            stream.fd.sync()
        }
        Os.rename(temporary.absolutePath, target.absolutePath)
    } finally {
        // After a successful rename this deletes nothing. After a failure it removes the partial
        // image.
        temporary.delete()
    }
}

/**
 * Fsyncing the directory makes a completed rename durable.
 */
internal fun syncAdvancedImageDirectory(directory: File) {
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

/**
 * Produces 64 lowercase hex characters.
 */
internal fun advancedImageSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
