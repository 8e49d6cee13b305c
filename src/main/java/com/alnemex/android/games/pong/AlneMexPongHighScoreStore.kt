/*
 * Persists a Pong top-five leaderboard and a single profile player name in a local SQLite database
 * through SQLiteOpenHelper. recordScore inserts a clamped row and trims the table to the best five
 * inside one transaction. It then re-reads through loadHighScores, so callers receive the trimmed
 * list. The trim and the read sort the same way (score, level, time, id, all descending), so they
 * agree on which five rows count. The profile table holds at most one row, which savePlayerName
 * overwrites and loadPlayerName reads. Player names pass through AlneMexPongHighScorePolicy before
 * they are stored.
 */
package com.alnemex.android.games.pong

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Top-five Pong leaderboard plus the optional profile player name.
 *
 * The leaderboard is always bounded to five rows, ordered by score, level, date and id.
 * Scores are stored in a local SQLite database.
 */
internal class AlneMexPongHighScoreStore(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Runs when the database file is first created and builds both tables; the AUTOINCREMENT id
     * supplies the final tie-break in the ordering.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $HIGH_SCORE_TABLE (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                $COLUMN_PLAYER_NAME TEXT NOT NULL,
                $COLUMN_SCORE INTEGER NOT NULL,
                $COLUMN_MAX_LEVEL INTEGER NOT NULL,
                $COLUMN_ACHIEVED_AT_MILLIS INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The CHECK rejects any id other than 1, so this table can hold at most one row.
        database.execSQL(
            """
            CREATE TABLE $PROFILE_TABLE (
                $PROFILE_ID INTEGER PRIMARY KEY NOT NULL CHECK ($PROFILE_ID = 1),
                $PROFILE_PLAYER_NAME TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Reads the single profile row and returns an empty string when no name has been saved yet;
     * use closes the cursor.
     */
    fun loadPlayerName(): String =
        readableDatabase.query(
            PROFILE_TABLE,
            arrayOf(PROFILE_PLAYER_NAME),
            "$PROFILE_ID = 1",
            null,
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }

    /**
     * Returns the normalized name so the caller can show what was actually stored rather than the
     * raw input.
     */
    fun savePlayerName(rawName: String): String {
        val normalizedName = AlneMexPongHighScorePolicy.normalizedOptionalPlayerName(rawName)
        val values = ContentValues().apply {
            put(PROFILE_ID, 1)
            put(PROFILE_PLAYER_NAME, normalizedName)
        }
        // Because the primary key is fixed at 1, CONFLICT_REPLACE makes this an upsert: the first
        // call creates the row and later calls replace it.
        writableDatabase.insertWithOnConflict(
            PROFILE_TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return normalizedName
    }

    fun recordScore(
        rawPlayerName: String,
        localizedDefaultPlayerName: String,
        score: Long,
        level: Int,
        achievedAtMillis: Long = System.currentTimeMillis(),
    ): List<AlneMexPongHighScore> {
        val playerName = AlneMexPongHighScorePolicy.effectivePlayerName(
            raw = rawPlayerName,
            localizedDefault = localizedDefaultPlayerName,
        )
        // Kept in a local so that begin, insert, trim and end all run on the same handle.
        val database = writableDatabase
        database.beginTransaction()
        try {
            val values = ContentValues().apply {
                put(COLUMN_PLAYER_NAME, playerName)
                // Negative values are stored as floors: a score of -20 with level 0 is saved as
                // score 0, level 1.
                put(COLUMN_SCORE, score.coerceAtLeast(0L))
                put(COLUMN_MAX_LEVEL, level.coerceAtLeast(1))
                put(COLUMN_ACHIEVED_AT_MILLIS, achievedAtMillis)
            }
            // If this throws, setTransactionSuccessful is skipped and endTransaction in finally
            // rolls the insert back.
            database.insertOrThrow(HIGH_SCORE_TABLE, null, values)
            // Deletes every row outside the top MAX_SCORES. Example: with scores 900 to 500
            // stored, a new 400 is itself deleted, so a non-qualifying score is never kept. On
            // equal score and level, the newer timestamp and then the higher id survive.
            database.execSQL(
                """
                DELETE FROM $HIGH_SCORE_TABLE
                WHERE $COLUMN_ID NOT IN (
                    SELECT $COLUMN_ID FROM $HIGH_SCORE_TABLE
                    ORDER BY $COLUMN_SCORE DESC, $COLUMN_MAX_LEVEL DESC, $COLUMN_ACHIEVED_AT_MILLIS DESC, $COLUMN_ID DESC
                    LIMIT $MAX_SCORES
                )
                """.trimIndent(),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Reads after endTransaction so the result reflects the committed rows.
        return loadHighScores()
    }

    /**
     * The getters below use indexes 0 to 4, which must match the projection order. The ORDER BY
     * and LIMIT repeat the trim's ordering.
     */
    fun loadHighScores(): List<AlneMexPongHighScore> =
        readableDatabase.query(
            HIGH_SCORE_TABLE,
            arrayOf(
                COLUMN_ID,
                COLUMN_PLAYER_NAME,
                COLUMN_SCORE,
                COLUMN_MAX_LEVEL,
                COLUMN_ACHIEVED_AT_MILLIS,
            ),
            null,
            null,
            null,
            null,
            "$COLUMN_SCORE DESC, $COLUMN_MAX_LEVEL DESC, $COLUMN_ACHIEVED_AT_MILLIS DESC, $COLUMN_ID DESC",
            MAX_SCORES.toString(),
        ).use { cursor ->
            buildList {
                // The cursor starts before the first row, so moveToNext visits each row; an empty
                // table yields an empty list.
                while (cursor.moveToNext()) {
                    add(
                        AlneMexPongHighScore(
                            id = cursor.getLong(0),
                            playerName = cursor.getString(1),
                            score = cursor.getLong(2),
                            level = cursor.getInt(3),
                            achievedAtMillis = cursor.getLong(4),
                        ),
                    )
                }
            }
        }

    companion object {
        private const val DATABASE_NAME = "alnemex_games.db"
        private const val DATABASE_VERSION = 1
        /**
         * Bounds both the DELETE in recordScore and the LIMIT in loadHighScores.
         */
        private const val MAX_SCORES = 5

        private const val HIGH_SCORE_TABLE = "pong_high_scores"
        private const val COLUMN_ID = "id"
        private const val COLUMN_PLAYER_NAME = "player_name"
        private const val COLUMN_SCORE = "score"
        private const val COLUMN_MAX_LEVEL = "max_level"
        private const val COLUMN_ACHIEVED_AT_MILLIS = "achieved_at_millis"

        private const val PROFILE_TABLE = "pong_profile"
        private const val PROFILE_ID = "id"
        private const val PROFILE_PLAYER_NAME = "player_name"
    }
}
