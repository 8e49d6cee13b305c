/*
 * Stores and reads privacy data per wallet root in four SQLite tables through Room: observations,
 * relations, clusters and cluster members. Each operation takes a Continuation and passes a
 * Callable to CoroutinesRoom.execute. Writes are batch inserts, or deletes for one walletRootId or
 * a whole table; each wraps its statement in an explicit transaction so a failure rolls the work
 * back. Reads bind walletRootId to a pooled RoomSQLiteQuery, map cursor rows into the entity
 * constructors in column order, and close the cursor and release the query in finally. The
 * database handle, insertion adapters and shared delete statements are built once in the
 * constructor and reused by every call. No method spans more than one table, so keeping the four
 * tables consistent, for example clearing all of them for a root, is left to callers.
 */
package com.alnemex.android.wallet.privacy;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Overrides the operations of WalletPrivacyDao with Room calls. Every data method returns the
 * Object produced by CoroutinesRoom.execute, which is how a Kotlin suspend function appears from
 * Java: either the result or a suspension marker for the Continuation.
 */
public final class WalletPrivacyDao_Impl extends WalletPrivacyDao {
    /**
     * The one database handle used by every adapter, statement and transaction. Each transaction
     * begun on it is ended on it in a finally block.
     */
    private final RoomDatabase __db;
    /**
     * One insertion adapter per table. Each holds an INSERT that Room compiles once and binds
     * again for every entity in a list.
     */
    private final EntityInsertionAdapter<WalletPrivacyClusterEntity> __insertionAdapterOfWalletPrivacyClusterEntity;
    private final EntityInsertionAdapter<WalletPrivacyClusterMemberEntity> __insertionAdapterOfWalletPrivacyClusterMemberEntity;
    private final EntityInsertionAdapter<WalletPrivacyObservationEntity> __insertionAdapterOfWalletPrivacyObservationEntity;
    private final EntityInsertionAdapter<WalletPrivacyRelationEntity> __insertionAdapterOfWalletPrivacyRelationEntity;
    /**
     * Shared delete statements: four empty a whole table and four remove one walletRootId. Each is
     * acquired before use and released afterwards so the cached statement can be handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllClusters;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllMembers;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllObservations;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllRelations;
    private final SharedSQLiteStatement __preparedStmtOfDeleteClustersForRoot;
    private final SharedSQLiteStatement __preparedStmtOfDeleteMembersForRoot;
    private final SharedSQLiteStatement __preparedStmtOfDeleteObservationsForRoot;
    private final SharedSQLiteStatement __preparedStmtOfDeleteRelationsForRoot;

    /**
     * Only the SQL text and bind order are supplied here. Room compiles each statement from
     * createQuery when it is first acquired, so a wrong table or column name surfaces on first
     * use, not at construction.
     */
    public WalletPrivacyDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // Only insertObservations writes through this adapter, and it supplies the surrounding
        // transaction; the adapter opens none of its own.
        this.__insertionAdapterOfWalletPrivacyObservationEntity = new EntityInsertionAdapter<WalletPrivacyObservationEntity>(__db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint violation, such as a duplicate key if the table
                // declares one, fail the statement and throw. The enclosing transaction is then
                // never marked successful, so rows already inserted from the same list are rolled
                // back too.
                return "INSERT OR ABORT INTO `wallet_privacy_observations` (`walletRootId`,`transactionId`,`fingerprint`,`observedAtMillis`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, WalletPrivacyObservationEntity entity) {
                // Placeholders are numbered from 1 in the order of the column list above:
                // walletRootId, transactionId, fingerprint, observedAtMillis. Reordering one side
                // without the other stores values in the wrong columns. There is no null branch,
                // so each getter is bound as a non-null string or long.
                statement.bindString(1, entity.getWalletRootId());
                statement.bindString(2, entity.getTransactionId());
                statement.bindString(3, entity.getFingerprint());
                statement.bindLong(4, entity.getObservedAtMillis());
            }
        };
        this.__insertionAdapterOfWalletPrivacyRelationEntity = new EntityInsertionAdapter<WalletPrivacyRelationEntity>(__db) {
            @Override
            protected String createQuery() {
                // Eight columns and eight placeholders. The bind method below must keep the same
                // order, ending with observedAtMillis as a long at index 8.
                return "INSERT OR ABORT INTO `wallet_privacy_relations` (`walletRootId`,`evidenceId`,`transactionId`,`kind`,`linkageLevel`,`addressA`,`addressB`,`observedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, WalletPrivacyRelationEntity entity) {
                // Strings go to indexes 1 to 7 and the timestamp to 8, matching the column list.
                // kind and linkageLevel are stored as plain text; no converter is involved.
                statement.bindString(1, entity.getWalletRootId());
                statement.bindString(2, entity.getEvidenceId());
                statement.bindString(3, entity.getTransactionId());
                statement.bindString(4, entity.getKind());
                statement.bindString(5, entity.getLinkageLevel());
                statement.bindString(6, entity.getAddressA());
                statement.bindString(7, entity.getAddressB());
                statement.bindLong(8, entity.getObservedAtMillis());
            }
        };
        this.__insertionAdapterOfWalletPrivacyClusterEntity = new EntityInsertionAdapter<WalletPrivacyClusterEntity>(__db) {
            @Override
            protected String createQuery() {
                // createdAtMillis and updatedAtMillis are inserted exactly as the caller passes
                // them. This insert never sets or adjusts them, so clustersForRoot later reads
                // back those same values.
                return "INSERT OR ABORT INTO `wallet_privacy_clusters` (`walletRootId`,`clusterId`,`compartment`,`exposureLevel`,`reason`,`createdAtMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, WalletPrivacyClusterEntity entity) {
                // Index order is walletRootId, clusterId, compartment, exposureLevel, reason, then
                // the two longs at 6 and 7, mirroring the column list in createQuery.
                statement.bindString(1, entity.getWalletRootId());
                statement.bindString(2, entity.getClusterId());
                statement.bindString(3, entity.getCompartment());
                statement.bindString(4, entity.getExposureLevel());
                statement.bindString(5, entity.getReason());
                statement.bindLong(6, entity.getCreatedAtMillis());
                statement.bindLong(7, entity.getUpdatedAtMillis());
            }
        };
        this.__insertionAdapterOfWalletPrivacyClusterMemberEntity = new EntityInsertionAdapter<WalletPrivacyClusterMemberEntity>(__db) {
            @Override
            protected String createQuery() {
                // Member rows carry only walletRootId, clusterId and address. Nothing here checks
                // that the clusterId exists in wallet_privacy_clusters.
                return "INSERT OR ABORT INTO `wallet_privacy_cluster_members` (`walletRootId`,`clusterId`,`address`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, WalletPrivacyClusterMemberEntity entity) {
                statement.bindString(1, entity.getWalletRootId());
                statement.bindString(2, entity.getClusterId());
                statement.bindString(3, entity.getAddress());
            }
        };
        // Per-root deletes bind walletRootId as their only argument. Rows of any other root are
        // left untouched.
        this.__preparedStmtOfDeleteMembersForRoot = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_cluster_members WHERE walletRootId = ?";
            }
        };
        this.__preparedStmtOfDeleteClustersForRoot = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_clusters WHERE walletRootId = ?";
            }
        };
        this.__preparedStmtOfDeleteRelationsForRoot = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_relations WHERE walletRootId = ?";
            }
        };
        this.__preparedStmtOfDeleteObservationsForRoot = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_observations WHERE walletRootId = ?";
            }
        };
        // Unfiltered deletes take no arguments and empty the whole table for every root.
        this.__preparedStmtOfDeleteAllMembers = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_cluster_members";
            }
        };
        this.__preparedStmtOfDeleteAllClusters = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_clusters";
            }
        };
        this.__preparedStmtOfDeleteAllRelations = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_relations";
            }
        };
        this.__preparedStmtOfDeleteAllObservations = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM wallet_privacy_observations";
            }
        };
    }

    /**
     * Inserts the whole list in one transaction: either every observation is written, or
     * endTransaction rolls them all back if any insert throws. An empty list commits a transaction
     * with no rows. The true flag asks CoroutinesRoom to run the callable on Room's transaction
     * path rather than its plain query path.
     */
    @Override
    public Object insertObservations(final List<WalletPrivacyObservationEntity> observations, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The transaction is opened inside the callable so it lives on the thread that
                // runs the inserts. setTransactionSuccessful must come after insert, or a failed
                // batch could still be committed.
                WalletPrivacyDao_Impl.this.__db.beginTransaction();
                try {
                    WalletPrivacyDao_Impl.this.__insertionAdapterOfWalletPrivacyObservationEntity.insert(observations);
                    WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Runs on success and on failure. Without a prior setTransactionSuccessful
                    // call it ends the transaction as a rollback, and the exception keeps
                    // propagating to the caller.
                    WalletPrivacyDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * The same all-or-nothing batch as insertObservations, for relation rows. For example, with
     * three relations where the third violates a constraint, none of the three remains.
     */
    @Override
    public Object insertRelations(final List<WalletPrivacyRelationEntity> relations, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                WalletPrivacyDao_Impl.this.__db.beginTransaction();
                try {
                    // The adapter binds and executes its INSERT once per element, in list order,
                    // reusing one compiled statement for the whole list.
                    WalletPrivacyDao_Impl.this.__insertionAdapterOfWalletPrivacyRelationEntity.insert(relations);
                    WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WalletPrivacyDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Batch insert of cluster rows in one transaction. It writes no member rows, so clusters and
     * their members are stored by two separate calls, each committed on its own.
     */
    @Override
    public Object insertClusters(final List<WalletPrivacyClusterEntity> clusters, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                WalletPrivacyDao_Impl.this.__db.beginTransaction();
                try {
                    WalletPrivacyDao_Impl.this.__insertionAdapterOfWalletPrivacyClusterEntity.insert(clusters);
                    WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WalletPrivacyDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Batch insert of member rows in one transaction, independent of insertClusters. A failure
     * here leaves clusters written by an earlier call in place.
     */
    @Override
    public Object insertMembers(final List<WalletPrivacyClusterMemberEntity> members, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                WalletPrivacyDao_Impl.this.__db.beginTransaction();
                try {
                    WalletPrivacyDao_Impl.this.__insertionAdapterOfWalletPrivacyClusterMemberEntity.insert(members);
                    WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WalletPrivacyDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every member row whose walletRootId matches. A root with no rows is not an error;
     * nothing is deleted. The row count from executeUpdateDelete is discarded, so callers learn
     * only that the call finished.
     */
    @Override
    public Object deleteMembersForRoot(final String walletRootId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is taken and bound before the transaction starts. The
                // release in the outer finally returns it whether the delete succeeds or throws,
                // keeping the cached statement available for the next caller.
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteMembersForRoot.acquire();
                statement.bindString(1, walletRootId);
                try {
                    // The transaction sits inside the acquire/release pair, so it is always ended
                    // before the statement is given back.
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        // Marked successful only after the delete has run. If executeUpdateDelete
                        // throws, this is skipped and the transaction ends as a rollback.
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteMembersForRoot.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Per-root delete of cluster rows only. This method issues no delete on the members table, so
     * members of those clusters remain until deleteMembersForRoot runs.
     */
    @Override
    public Object deleteClustersForRoot(final String walletRootId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteClustersForRoot.acquire();
                statement.bindString(1, walletRootId);
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteClustersForRoot.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Per-root delete of relation rows, using the same acquire, bind, transaction and release
     * order as deleteMembersForRoot.
     */
    @Override
    public Object deleteRelationsForRoot(final String walletRootId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteRelationsForRoot.acquire();
                statement.bindString(1, walletRootId);
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteRelationsForRoot.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Per-root delete of observation rows. Once all four per-root deletes have run for an id,
     * rootHasRows returns false for it until new rows are inserted.
     */
    @Override
    public Object deleteObservationsForRoot(final String walletRootId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteObservationsForRoot.acquire();
                statement.bindString(1, walletRootId);
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteObservationsForRoot.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Empties the members table for all roots. No argument is bound, so the statement is acquired
     * and run directly.
     */
    @Override
    public Object deleteAllMembers(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired outside the try, so the release in finally only ever runs on a
                // statement that was actually obtained.
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllMembers.acquire();
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllMembers.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Empties the clusters table for all roots in its own transaction. It is not grouped with the
     * other deleteAll methods, so a failure between calls can leave some tables cleared and others
     * not.
     */
    @Override
    public Object deleteAllClusters(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllClusters.acquire();
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllClusters.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Empties the relations table for all roots, in a transaction of its own.
     */
    @Override
    public Object deleteAllRelations(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllRelations.acquire();
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllRelations.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Empties the observations table for all roots, in a transaction of its own.
     */
    @Override
    public Object deleteAllObservations(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement statement = WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllObservations.acquire();
                try {
                    WalletPrivacyDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        WalletPrivacyDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WalletPrivacyDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WalletPrivacyDao_Impl.this.__preparedStmtOfDeleteAllObservations.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Returns all observations of one root sorted by transactionId ascending. An unknown root
     * yields an empty list, not null. The false flag lets CoroutinesRoom run the read outside a
     * transaction.
     */
    @Override
    public Object observationsForRoot(String walletRootId, Continuation<? super List<WalletPrivacyObservationEntity>> continuation) {
        // The query object comes from Room's pool and is bound here on the calling thread, before
        // the callable runs. walletRootId is therefore captured by the query rather than the
        // callable, and the query must be released in the finally below. The argument count of 1
        // matches the single placeholder.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM wallet_privacy_observations\n        WHERE walletRootId = ?\n        ORDER BY transactionId ASC\n        ", 1);
        statement.bindString(1, walletRootId);
        // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling
        // coroutine is cancelled.
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<WalletPrivacyObservationEntity>>() {
            @Override
            public List<WalletPrivacyObservationEntity> call() throws Exception {
                // The false argument skips Room's cursor copying. The live cursor is read directly
                // and must be closed before the callable returns.
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    // Column positions are looked up by name once, before the loop, because SELECT
                    // * returns columns in table order. A missing column throws
                    // IllegalArgumentException instead of reading a wrong index.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "walletRootId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "transactionId");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "fingerprint");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "observedAtMillis");
                    // Pre-sized from the row count so the list does not grow during the loop. With
                    // zero rows the loop never runs and the empty list is returned.
                    List<WalletPrivacyObservationEntity> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(columnIndexOrThrow);
                        String string2 = cursor.getString(columnIndexOrThrow2);
                        String string3 = cursor.getString(columnIndexOrThrow3);
                        // Arguments are passed in the order walletRootId, transactionId,
                        // fingerprint, observedAtMillis, which must match the entity's
                        // constructor.
                        arrayList.add(new WalletPrivacyObservationEntity(string, string2, string3, cursor.getLong(columnIndexOrThrow4)));
                    }
                    return arrayList;
                } finally {
                    // Closes the cursor, then returns the pooled query. Both happen even when
                    // mapping throws, for example on a failed column lookup.
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns the relations of one root ordered by evidenceId, then transactionId. For example,
     * rows (e2, t0), (e1, t2), (e1, t1) come back as (e1, t1), (e1, t2), (e2, t0).
     */
    @Override
    public Object relationsForRoot(String walletRootId, Continuation<? super List<WalletPrivacyRelationEntity>> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM wallet_privacy_relations\n        WHERE walletRootId = ?\n        ORDER BY evidenceId ASC, transactionId ASC\n        ", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<WalletPrivacyRelationEntity>>() {
            @Override
            public List<WalletPrivacyRelationEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    // Eight columns are resolved by name. The first seven are read as strings and
                    // the last as a long, in the same order the insert adapter binds them.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "walletRootId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "evidenceId");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "transactionId");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "kind");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "linkageLevel");
                    int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "addressA");
                    int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "addressB");
                    int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursor, "observedAtMillis");
                    List<WalletPrivacyRelationEntity> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(columnIndexOrThrow);
                        String string2 = cursor.getString(columnIndexOrThrow2);
                        String string3 = cursor.getString(columnIndexOrThrow3);
                        String string4 = cursor.getString(columnIndexOrThrow4);
                        String string5 = cursor.getString(columnIndexOrThrow5);
                        String string6 = cursor.getString(columnIndexOrThrow6);
                        String string7 = cursor.getString(columnIndexOrThrow7);
                        // The eight values are passed in column-list order, with observedAtMillis
                        // read by getLong.
                        arrayList.add(new WalletPrivacyRelationEntity(string, string2, string3, string4, string5, string6, string7, cursor.getLong(columnIndexOrThrow8)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns the clusters of one root ordered by clusterId ascending, with both timestamps read
     * back as longs exactly as stored.
     */
    @Override
    public Object clustersForRoot(String walletRootId, Continuation<? super List<WalletPrivacyClusterEntity>> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM wallet_privacy_clusters\n        WHERE walletRootId = ?\n        ORDER BY clusterId ASC\n        ", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<WalletPrivacyClusterEntity>>() {
            @Override
            public List<WalletPrivacyClusterEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "walletRootId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "clusterId");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "compartment");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "exposureLevel");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "reason");
                    int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtMillis");
                    int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAtMillis");
                    List<WalletPrivacyClusterEntity> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(columnIndexOrThrow);
                        String string2 = cursor.getString(columnIndexOrThrow2);
                        String string3 = cursor.getString(columnIndexOrThrow3);
                        String string4 = cursor.getString(columnIndexOrThrow4);
                        String string5 = cursor.getString(columnIndexOrThrow5);
                        // createdAtMillis and updatedAtMillis are the last two constructor
                        // arguments, in that order. Swapping their column indexes would not fail;
                        // it would silently exchange the timestamps.
                        arrayList.add(new WalletPrivacyClusterEntity(string, string2, string3, string4, string5, cursor.getLong(columnIndexOrThrow6), cursor.getLong(columnIndexOrThrow7)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns the members of one root ordered by clusterId, then address, so members of the same
     * cluster are adjacent. For example, (c2, a), (c1, b), (c1, a) comes back as (c1, a), (c1, b),
     * (c2, a).
     */
    @Override
    public Object membersForRoot(String walletRootId, Continuation<? super List<WalletPrivacyClusterMemberEntity>> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM wallet_privacy_cluster_members\n        WHERE walletRootId = ?\n        ORDER BY clusterId ASC, address ASC\n        ", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<WalletPrivacyClusterMemberEntity>>() {
            @Override
            public List<WalletPrivacyClusterMemberEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "walletRootId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "clusterId");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "address");
                    List<WalletPrivacyClusterMemberEntity> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(columnIndexOrThrow);
                        String string2 = cursor.getString(columnIndexOrThrow2);
                        String string3 = cursor.getString(columnIndexOrThrow3);
                        arrayList.add(new WalletPrivacyClusterMemberEntity(string, string2, string3));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Counts the observation rows of one root. COUNT(*) always produces exactly one row, so the 0L
     * branch only covers an empty cursor. A root with three observations yields 3; an unknown root
     * yields 0.
     */
    @Override
    public Object observationCount(String walletRootId, Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM wallet_privacy_observations WHERE walletRootId = ?", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        // Column 0 holds the single COUNT(*) value, boxed into a Long for the
                        // Continuation.
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return 0L;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * The same single-row count as observationCount, over wallet_privacy_relations.
     */
    @Override
    public Object relationCount(String walletRootId, Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM wallet_privacy_relations WHERE walletRootId = ?", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return 0L;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * The same single-row count, over wallet_privacy_clusters. It counts cluster rows, not their
     * members.
     */
    @Override
    public Object clusterCount(String walletRootId, Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM wallet_privacy_clusters WHERE walletRootId = ?", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return 0L;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * The same single-row count, over wallet_privacy_cluster_members. It counts member rows, not
     * distinct clusters, so two addresses in one cluster give 2.
     */
    @Override
    public Object memberCount(String walletRootId, Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM wallet_privacy_cluster_members WHERE walletRootId = ?", 1);
        statement.bindString(1, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return 0L;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Reports whether any of the four tables holds at least one row for the root, without counting
     * them. The result is false only when all four tables are empty for that id.
     */
    @Override
    public Object rootHasRows(String walletRootId, Continuation<? super Boolean> continuation) {
        // Each EXISTS stops at its first matching row, so no table is scanned in full for a count.
        // The four placeholders require the argument count of 4. For example, with no observations
        // but two relations, the second EXISTS is true and the query returns 1.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT CASE WHEN\n            EXISTS(\n                SELECT 1 FROM wallet_privacy_observations\n                WHERE walletRootId = ?\n                LIMIT 1\n            ) OR\n            EXISTS(\n                SELECT 1 FROM wallet_privacy_relations\n                WHERE walletRootId = ?\n                LIMIT 1\n            ) OR\n            EXISTS(\n                SELECT 1 FROM wallet_privacy_clusters\n                WHERE walletRootId = ?\n                LIMIT 1\n            ) OR\n            EXISTS(\n                SELECT 1 FROM wallet_privacy_cluster_members\n                WHERE walletRootId = ?\n                LIMIT 1\n            )\n        THEN 1 ELSE 0 END\n        ", 4);
        // The same id is bound to all four placeholders, numbered in the order the subqueries
        // appear. A placeholder left unbound would be NULL, and its subquery would never match.
        statement.bindString(1, walletRootId);
        statement.bindString(2, walletRootId);
        statement.bindString(3, walletRootId);
        statement.bindString(4, walletRootId);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Cursor cursor = DBUtil.query(WalletPrivacyDao_Impl.this.__db, statement, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        // The CASE yields 1 or 0, and any non-zero value maps to true. The false
                        // fallback is only for an empty cursor, which a SELECT without FROM never
                        // returns.
                        return Boolean.valueOf(cursor.getInt(0) != 0);
                    }
                    return false;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns an empty list because no column in the four tables needs a type converter: every
     * value is bound and read as a string or a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
