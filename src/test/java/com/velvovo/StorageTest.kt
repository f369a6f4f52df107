/*
 * Checks that the pending-calls database opens from each older schema without losing rows. Also
 * checks that DebugLog puts the newest entry first and cuts the log to 8000 characters.
 */
package com.velvovo

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test fun databaseUpgradesFromEveryOlderVersion() {
        val file = app.getDatabasePath("callcontrollers_pending.db")
        // Each pass deletes the file and hand-builds the schema of version 1, 2 or 3, with one old
        // row per table, before the stores open it.
        for (version in 1..3) {
            SQLiteDatabase.deleteDatabase(file)
            file.parentFile!!.mkdirs()
            SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
                old.execSQL("CREATE TABLE pending_calls (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL, blocked INTEGER NOT NULL, matched INTEGER NOT NULL, mode TEXT NOT NULL, occurred_at TEXT NOT NULL)")
                old.execSQL("INSERT INTO pending_calls (phone, blocked, matched, mode, occurred_at) VALUES ('600111222', 1, 0, 'block_all', '2026-12-01T10:00:00+01:00')")
                if (version >= 2) {
                    val listType = if (version == 3) "list_type TEXT NOT NULL DEFAULT 'blacklist', " else ""
                    old.execSQL("CREATE TABLE pending_blocks (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL UNIQUE, name TEXT NOT NULL DEFAULT '', ${listType}created_at TEXT NOT NULL)")
                    // No list_type is given here: version 3 fills in its default, and the upgrade
                    // from version 2 has to supply blacklist itself.
                    old.execSQL("INSERT INTO pending_blocks (phone, name, created_at) VALUES ('699000111', 'Viejo', '0')")
                }
                // Setting the schema version makes the app's open helper upgrade from it on its
                // next open.
                old.version = version
            }

            val oldCall = PendingCallStore.pending(app).single()
            // The old call had no event_key column, and it gets a 64-character hex key on upgrade.
            assertTrue("v$version", oldCall.eventKey.matches(Regex("[0-9a-f]{64}")))
            PendingCallStore.enqueue(app, "600 333 444", CallDecision(blocked = false, matched = false, mode = "allow_all"))
            assertEquals("v$version", 2, PendingCallStore.pending(app).size)
            PendingBlockStore.enqueue(app, "600 333 444", "Nuevo", "whitelist")
            val blocks = PendingBlockStore.pending(app).map { it.name to it.listType }
            val expected = if (version >= 2) listOf("Viejo" to "blacklist", "Nuevo" to "whitelist") else listOf("Nuevo" to "whitelist")
            assertEquals("v$version", expected, blocks)
        }
    }

    @Test fun debugLogKeepsNewestFirstWithinItsCap() {
        DebugLog.add(app, "primera")
        DebugLog.add(app, "x".repeat(9000))
        val log = DebugLog.read(app)
        assertEquals(8000, log.length)
        // The whole log is one entry, the time and then x's: 9 characters of prefix and 7991 x's,
        // with the older entry gone.
        assertTrue(log.matches(Regex("\\d\\d:\\d\\d:\\d\\d x+")))
        DebugLog.clear(app)
        assertEquals("", DebugLog.read(app))
    }
}
