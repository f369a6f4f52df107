/*
 * Keeps a SQLite queue of phone numbers waiting to be added to a blacklist or whitelist: enqueue
 * normalizes and stores, pending reads oldest first, and remove deletes an entry by id. Each call
 * opens and closes its own PendingCallDatabase.
 */
package com.velvovo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.Date

object PendingBlockStore {
    fun enqueue(context: Context, phoneNumber: String, name: String, listType: String) {
        // Keeps digits only, e.g. "+1 (555) 010-2030" becomes "15550102030"; with under 7 digits
        // or any other list type the call returns without storing.
        val digits = phoneNumber.filter { it.isDigit() }
        if (digits.length < 7) return
        if (listType !in setOf("blacklist", "whitelist")) return
        // phone is UNIQUE, so enqueuing a number again replaces its row, which gets a new id and
        // moves to the end of the queue.
        PendingCallDatabase(context).use { database ->
            database.writableDatabase.insertWithOnConflict(
                "pending_blocks",
                null,
                ContentValues().apply {
                    put("phone", digits)
                    put("name", name.trim())
                    put("list_type", listType)
                    put("created_at", Date().time.toString())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    fun pending(context: Context, limit: Int = 50): List<PendingBlock> {
        val blocks = mutableListOf<PendingBlock>()
        // limit is clamped to 1..100, so 0 reads one row and 500 reads 100; rows come back in
        // ascending id order.
        PendingCallDatabase(context).use { database ->
            database.readableDatabase.query(
                "pending_blocks",
                arrayOf("id", "phone", "name", "list_type"),
                null,
                null,
                null,
                null,
                "id ASC",
                limit.coerceIn(1, 100).toString(),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    blocks += PendingBlock(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))
                }
            }
        }
        return blocks
    }

    fun remove(context: Context, id: Long) {
        PendingCallDatabase(context).use { database ->
            database.writableDatabase.delete("pending_blocks", "id = ?", arrayOf(id.toString()))
        }
    }
}
