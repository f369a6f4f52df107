/*
 * Keeps a rolling debug log in private SharedPreferences alongside Logcat output, with read and
 * clear for viewing and resetting it.
 */
package com.velvovo

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLog {
    private const val PREFS = "velvovo_debug"
    private const val KEY_LOGS = "logs"
    private const val MAX_CHARS = 8000

    fun add(context: Context, message: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$timestamp $message"
        Log.d("VelvoVo", line)

        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = prefs.getString(KEY_LOGS, "").orEmpty()
        // Newest lines go first and take keeps the first 8000 chars, so old entries are cut from
        // the end: 7990 stored chars plus a 20-char line and newline give 8011, trimmed to 8000.
        val next = (line + "\n" + current).take(MAX_CHARS)
        prefs.edit().putString(KEY_LOGS, next).apply()
    }

    fun read(context: Context): String {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LOGS, "")
            .orEmpty()
    }

    fun clear(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LOGS)
            .apply()
    }
}
