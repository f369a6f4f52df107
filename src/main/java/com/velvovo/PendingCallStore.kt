/*
 * Keeps screened-call outcomes in a local SQLite table until they can be delivered, and returns
 * them oldest first. enqueue cleans up the number, stamps the local time, builds a SHA-256 key
 * from the event fields and inserts the row with CONFLICT_IGNORE, so a row that breaks a table
 * constraint is skipped instead of raising an error. pending reads a bounded batch and remove
 * deletes one row by id, so callers read, deliver, then remove each row. Each call opens its own
 * PendingCallDatabase and closes it when done.
 */
package com.velvovo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PendingCallStore {

    @Throws(IOException::class)
    fun enqueue(context: Context, phoneNumber: String?, decision: CallDecision) {
        // Keeps only digits, so "+34 600-123-456" becomes "34600123456"; a null number becomes an
        // empty string.
        val phone = phoneNumber.orEmpty().filter(Char::isDigit)
        // Numbers shorter than seven digits, including empty input, are dropped without any
        // record.
        if (phone.length < 7) return
        // The timestamp has second precision and the device's UTC offset, so the same decision for
        // the same number twice within one second gives the same event key.
        val occurredAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }
            .format(Date())
        val values = ContentValues().apply {
            put("phone", phone)
            put("event_key", eventKey(phone, decision.blocked, decision.mode, occurredAt))
            put("blocked", if (decision.blocked) 1 else 0)
            put("matched", if (decision.matched) 1 else 0)
            put("mode", decision.mode)
            put("occurred_at", occurredAt)
        }
        PendingCallDatabase(context).use { db ->
            db.writableDatabase.insertWithOnConflict(
                "pending_calls",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    fun pending(context: Context, limit: Int = 50): List<PendingCall> {
        val rows = mutableListOf<PendingCall>()
        // The limit is clamped before the query, so 0 reads one row and 500 reads at most 100.
        PendingCallDatabase(context).use { db ->
            db.readableDatabase.query(
                "pending_calls",
                arrayOf("id", "event_key", "phone", "blocked", "matched", "mode", "occurred_at"),
                null,
                null,
                null,
                null,
                "id ASC",
                limit.coerceIn(1, 100).toString()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val phone = cursor.getString(2)
                    val blocked = cursor.getInt(3) == 1
                    val mode = cursor.getString(5)
                    val occurredAt = cursor.getString(6)
                    rows += PendingCall(
                        id = id,
                        eventKey = if (cursor.isNull(1)) {
                            // Rows stored without a key get one rebuilt from their stored fields,
                            // the same key enqueue would have written for those values.
                            eventKey(phone, blocked, mode, occurredAt)
                        } else {
                            cursor.getString(1)
                        },
                        phone = phone,
                        blocked = blocked,
                        matched = cursor.getInt(4) == 1,
                        mode = mode,
                        occurredAt = occurredAt
                    )
                }
            }
        }
        return rows
    }

    fun remove(context: Context, id: Long) {
        PendingCallDatabase(context).use { db ->
            db.writableDatabase.delete("pending_calls", "id = ?", arrayOf(id.toString()))
        }
    }

    // Deduplication key: hex SHA-256 of the event fields.
    private fun eventKey(
        phone: String,
        blocked: Boolean,
        mode: String,
        occurredAt: String
    ): String {
        // For example, "34600123456|blocked|<mode>|<timestamp>" is hashed and each byte written as
        // two lowercase hex digits, giving a 64-character key.
        val input = listOf(phone, if (blocked) "blocked" else "allowed", mode, occurredAt)
            .joinToString("|")
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
