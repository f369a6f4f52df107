/*
 * Opens the version 4 pending-queue SQLite database, holding pending_calls (call events, unique by
 * event_key) and pending_blocks (unique phone numbers with a list type). Fresh installs get both
 * tables in their latest shape; onUpgrade brings older files forward step by step.
 */
package com.velvovo

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class PendingCallDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE pending_calls (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              event_key TEXT NOT NULL UNIQUE,
              phone TEXT NOT NULL,
              blocked INTEGER NOT NULL,
              matched INTEGER NOT NULL,
              mode TEXT NOT NULL,
              occurred_at TEXT NOT NULL
            )
            """.trimIndent(),
        )
        createPendingBlocks(database)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createPendingBlocks(database)
        }
        // Only version 2 needs list_type added: below 2, createPendingBlocks has just made the
        // table with it, and version 3 already has it.
        if (oldVersion == 2) {
            database.execSQL("ALTER TABLE pending_blocks ADD COLUMN list_type TEXT NOT NULL DEFAULT 'blacklist'")
        }
        if (oldVersion < 4) {
            // SQLite's ADD COLUMN cannot carry UNIQUE, or NOT NULL without a default, so
            // uniqueness comes from an index; old rows keep a NULL event_key, which the index
            // allows more than once.
            database.execSQL("ALTER TABLE pending_calls ADD COLUMN event_key TEXT")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS pending_calls_event_key_idx ON pending_calls(event_key)")
        }
    }

    private fun createPendingBlocks(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pending_blocks (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              phone TEXT NOT NULL UNIQUE,
              name TEXT NOT NULL DEFAULT '',
              list_type TEXT NOT NULL DEFAULT 'blacklist',
              created_at TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    companion object {
        private const val DATABASE_NAME = "callcontrollers_pending.db"
        private const val DATABASE_VERSION = 4
    }
}
