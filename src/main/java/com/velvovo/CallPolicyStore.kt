/*
 * Decides whether an incoming call is blocked, using a JSON policy stored in an atomic file in the
 * app's files directory, with a shared-preferences copy used when that file is absent or
 * unreadable. save cleans up the submitted policy, writes the file, and then copies mode, lists
 * and timestamp into preferences (schedules are not copied). decide loads the policy and takes the
 * mode of a schedule covering the current local time, or else the base mode. It then matches the
 * caller against both lists by digits. saveLastDecision writes a separate status file that status
 * reads back alongside the policy.
 */
package com.velvovo

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object CallPolicyStore {
    private const val PREFS = "callcontrollers_policy"
    private const val POLICY_FILE = "callcontrollers_policy.json"
    private const val STATUS_FILE = "callcontrollers_status.json"

    /**
     * Keeps only digit characters, so "+1 (555) 123-4567" becomes "15551234567" and formatting
     * never affects matching.
     */
    private fun comparable(number: String): String = number.filter { it.isDigit() }

    /**
     * The incoming number must already be digits-only. Two numbers match if they are equal, or if
     * both have at least nine digits and share the last nine. For example, stored "34612345678"
     * matches incoming "612345678". A blank number never matches, so a hidden caller is in neither
     * list.
     */
    private fun matches(stored: Set<String>, incoming: String): Boolean {
        if (incoming.isBlank()) return false
        return stored.any { storedNumber ->
            val saved = comparable(storedNumber)
            saved == incoming || (saved.length >= 9 && incoming.length >= 9 && saved.takeLast(9) == incoming.takeLast(9))
        }
    }

    /**
     * A missing key gives an empty set. Entries with no digits are dropped, and the set merges
     * entries that reduce to the same digits, such as "+34 600" and "34600".
     */
    private fun readNumbers(policy: JSONObject, key: String): Set<String> {
        val array = policy.optJSONArray(key) ?: return emptySet()
        return buildSet {
            for (i in 0 until array.length()) {
                val number = comparable(array.optString(i))
                if (number.isNotBlank()) add(number)
            }
        }
    }

    /**
     * Only schedule modes are checked against this set; save stores the base mode as given.
     */
    private fun validMode(mode: String): Boolean = mode in setOf("active_lists", "whitelist_only", "allow_all", "block_all")

    /**
     * Drops a whole schedule if its mode is unknown, a time is malformed, or it has no valid day.
     * Bad day values are dropped one by one. A missing id or name becomes an empty string, and
     * enabled defaults to true.
     */
    private fun normalizeSchedules(source: JSONObject): JSONArray {
        val input = source.optJSONArray("schedules") ?: return JSONArray()
        val out = JSONArray()
        for (i in 0 until input.length()) {
            val item = input.optJSONObject(i) ?: continue
            val mode = item.optString("mode", "active_lists")
            val start = item.optString("start_time", "")
            val end = item.optString("end_time", "")
            // Requires two-digit 24-hour HH:MM, so "9:30" and "24:00" are rejected.
            if (!validMode(mode) || !Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(start) || !Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(end)) continue
            val daysInput = item.optJSONArray("days") ?: continue
            val daysOutput = JSONArray()
            for (d in 0 until daysInput.length()) {
                // Non-integer entries read as 0 and are discarded by the 1..7 range check.
                val day = daysInput.optInt(d, 0)
                if (day in 1..7) daysOutput.put(day)
            }
            if (daysOutput.length() == 0) continue
            out.put(JSONObject()
                .put("id", item.optString("id", ""))
                .put("name", item.optString("name", ""))
                .put("days", daysOutput)
                .put("start_time", start)
                .put("end_time", end)
                .put("mode", mode)
                .put("enabled", item.optBoolean("enabled", true))
            )
        }
        return out
    }

    /**
     * "22:30" gives 1350, and anything not split into two integer parts gives -1. There is no
     * range check here; stored schedules were already checked in normalizeSchedules.
     */
    private fun timeToMinutes(value: String): Int {
        val parts = value.split(":")
        if (parts.size != 2) return -1
        val h = parts[0].toIntOrNull() ?: return -1
        val m = parts[1].toIntOrNull() ?: return -1
        return h * 60 + m
    }

    private fun containsDay(days: JSONArray, isoDay: Int): Boolean {
        for (i in 0 until days.length()) if (days.optInt(i) == isoDay) return true
        return false
    }

    /**
     * Converts Calendar's week numbering to ISO numbering, where 1 is Monday and 7 is Sunday; the
     * else branch covers Sunday.
     */
    private fun isoDay(calendar: Calendar): Int = when (calendar.get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> 1
        Calendar.TUESDAY -> 2
        Calendar.WEDNESDAY -> 3
        Calendar.THURSDAY -> 4
        Calendar.FRIDAY -> 5
        Calendar.SATURDAY -> 6
        else -> 7
    }

    /**
     * Returns the mode of the first enabled schedule, in array order, that covers the current
     * local time. Equal start and end times cover the whole of each listed day. A start before the
     * end covers the half-open span [start, end). A start after the end crosses midnight. For a
     * rule of 22:00–06:00 on day 5, Friday at 23:00 gives 1380 ≥ 1320, and Saturday at 05:00 gives
     * 300 < 360 with Friday as the previous day.
     */
    private fun activeScheduleMode(policy: JSONObject): String? {
        val schedules = policy.optJSONArray("schedules") ?: return null
        val calendar = Calendar.getInstance()
        val today = isoDay(calendar)
        // Monday's previous day wraps to Sunday (7), so overnight rules that begin on Sunday still
        // apply early on Monday.
        val previousDay = if (today == 1) 7 else today - 1
        val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        for (i in 0 until schedules.length()) {
            val rule = schedules.optJSONObject(i) ?: continue
            if (!rule.optBoolean("enabled", true)) continue
            val start = timeToMinutes(rule.optString("start_time", ""))
            val end = timeToMinutes(rule.optString("end_time", ""))
            if (start < 0 || end < 0) continue
            val days = rule.optJSONArray("days") ?: continue
            val active = if (start == end) {
                containsDay(days, today)
            } else if (start < end) {
                containsDay(days, today) && now in start until end
            } else {
                (containsDay(days, today) && now >= start) || (containsDay(days, previousDay) && now < end)
            }
            // A rule without a mode yields null, so decide falls back to the base mode.
            if (active) return rule.optString("mode", null)
        }
        return null
    }

    private fun atomicFile(context: Context, name: String): AtomicFile =
        AtomicFile(File(context.applicationContext.filesDir, name))

    /**
     * Any read or parse failure returns null, just like a missing file, so the preferences
     * fallback applies.
     */
    private fun readAtomic(context: Context, name: String): JSONObject? = runCatching {
        val file = atomicFile(context, name)
        if (!file.baseFile.exists()) return null
        JSONObject(String(file.readFully(), Charsets.UTF_8))
    }.getOrNull()

    /**
     * The base file is replaced only when finishWrite succeeds. On an exception, failWrite
     * discards the partial data, the previous contents stay, and the error is rethrown.
     */
    private fun writeAtomic(context: Context, name: String, payload: JSONObject) {
        val file = atomicFile(context, name)
        val output = file.startWrite()
        try {
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * The fallback has no schedules, so with it activeScheduleMode always returns null and only
     * the base mode applies.
     */
    private fun policy(context: Context): JSONObject = readAtomic(context, POLICY_FILE) ?: run {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        JSONObject()
            .put("mode", prefs.getString("mode", "active_lists") ?: "")
            .put("whitelist", JSONArray(prefs.getStringSet("whitelist", emptySet()).orEmpty().toList()))
            .put("blacklist", JSONArray(prefs.getStringSet("blacklist", emptySet()).orEmpty().toList()))
            .put("updated_at", prefs.getString("updated_at", "") ?: "")
    }

    @Synchronized
    fun save(context: Context, policyJson: String) {
        // Invalid JSON throws here, before anything is written.
        val source = JSONObject(policyJson)
        val payload = JSONObject()
            .put("mode", source.optString("mode", "active_lists"))
            .put("whitelist", JSONArray(readNumbers(source, "whitelist").toList()))
            .put("blacklist", JSONArray(readNumbers(source, "blacklist").toList()))
            .put("schedules", normalizeSchedules(source))
            .put("updated_at", source.optString("updated_at", ""))
        writeAtomic(context, POLICY_FILE, payload)

        // Preferences are updated only after the file write succeeds; apply() commits them
        // asynchronously.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString("mode", payload.optString("mode"))
            .putStringSet("whitelist", readNumbers(payload, "whitelist"))
            .putStringSet("blacklist", readNumbers(payload, "blacklist"))
            .putString("updated_at", payload.optString("updated_at"))
            .apply()
    }

    /**
     * In active_lists, the whitelist overrides the blacklist, and a number in neither list is
     * allowed. An unrecognised mode allows the call. A null number becomes empty and matches
     * neither list.
     */
    fun decide(context: Context, phoneNumber: String?): CallDecision {
        val policy = policy(context)
        val mode = activeScheduleMode(policy) ?: policy.optString("mode", "active_lists")
        val incoming = comparable(phoneNumber ?: "")
        val whitelist = readNumbers(policy, "whitelist")
        val blacklist = readNumbers(policy, "blacklist")
        val isWhitelisted = matches(whitelist, incoming)
        val isBlacklisted = matches(blacklist, incoming)

        val blocked = when (mode) {
            "allow_all" -> false
            "block_all" -> true
            "whitelist_only" -> !isWhitelisted
            "active_lists" -> !isWhitelisted && isBlacklisted
            else -> false
        }

        // This reports a list hit regardless of mode, so under allow_all a blacklisted caller is
        // allowed but still counted as matched.
        val matchedRule = isWhitelisted || isBlacklisted
        return CallDecision(blocked, matchedRule, mode)
    }

    /**
     * Reports the stored base mode, not any schedule mode active right now. A missing status file
     * yields empty strings.
     */
    fun status(context: Context): PolicyStatus {
        val policy = policy(context)
        val result = readAtomic(context, STATUS_FILE) ?: JSONObject()
        return PolicyStatus(
            mode = policy.optString("mode", "active_lists"),
            whitelistCount = readNumbers(policy, "whitelist").size,
            blacklistCount = readNumbers(policy, "blacklist").size,
            updatedAt = policy.optString("updated_at", ""),
            lastDecision = result.optString("last_decision", ""),
            lastScreenedAt = result.optString("last_screened_at", "")
        )
    }

    @Synchronized
    fun saveLastDecision(context: Context, phoneNumber: String?, decision: CallDecision) {
        // Stores digits only, or "oculto" when the caller has no digits.
        val safeNumber = comparable(phoneNumber ?: "").ifBlank { "oculto" }
        val verdict = if (decision.blocked) "bloqueada" else "permitida"
        // XXX writes the local UTC offset, for example +02:00.
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date())
        val payload = JSONObject()
            .put("last_decision", "$safeNumber · $verdict · ${decision.mode}")
            .put("last_screened_at", stamp)
        // Overwrites the previous status, so only the latest decision is kept.
        writeAtomic(context, STATUS_FILE, payload)
    }

    /**
     * Deletes both files and all preferences. Afterwards policy() falls back to active_lists with
     * empty lists, so decide allows every call.
     */
    @Synchronized
    fun clear(context: Context) {
        atomicFile(context, POLICY_FILE).delete()
        atomicFile(context, STATUS_FILE).delete()
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
