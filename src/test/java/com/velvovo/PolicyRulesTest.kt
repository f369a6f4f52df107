/*
 * Checks CallPolicyStore.decide against saved policies: how each mode treats listed, unlisted and
 * withheld numbers, and how enabled schedules replace the mode. The clock is moved by swapping in
 * a default zone whose offset makes now read the wanted hour.
 */
package com.velvovo

import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {
    private val zone = TimeZone.getDefault()

    /**
     * Puts back the zone captured at construction, so later tests see the real clock.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    private fun policy(mode: String, schedules: String = "[]") = CallPolicyStore.save(
        app,
        """{"mode":"$mode","whitelist":["612345678"],"blacklist":["+34 699 000 111","1234567"],"schedules":$schedules}""",
    )

    /** Moves the local clock to hh:mm through the default zone and returns today's ISO day. */
    private fun clockAt(hour: Int, minute: Int): Int {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Minutes from UTC to the wanted time, folded into twelve hours either way, e.g. UTC 10:00
        // and a wanted 23:30 give 810, then -630.
        var offset = hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
        if (offset > 720) offset -= 1440
        if (offset < -720) offset += 1440
        TimeZone.setDefault(SimpleTimeZone(offset * 60_000, "prueba"))
        // Calendar counts Sunday as 1; this makes Monday 1 and Sunday 7, e.g. Monday (2+5)%7+1 = 1
        // and Sunday (1+5)%7+1 = 7.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    }

    @Test fun modesAndNumberMatching() {
        // The 0034 and +34 forms reach the same listed number, and a number that merely ends in a
        // listed one doesn't match. A withheld number is blocked under whitelist_only, and an
        // unknown mode lets calls through.
        val cases = listOf(
            Triple("active_lists", "0034 699 000 111", CallDecision(blocked = true, matched = true, mode = "active_lists")),
            Triple("active_lists", "34612345678", CallDecision(blocked = false, matched = true, mode = "active_lists")),
            Triple("active_lists", "991234567", CallDecision(blocked = false, matched = false, mode = "active_lists")),
            Triple("active_lists", "1234567", CallDecision(blocked = true, matched = true, mode = "active_lists")),
            Triple("whitelist_only", null, CallDecision(blocked = true, matched = false, mode = "whitelist_only")),
            Triple("whitelist_only", "612345678", CallDecision(blocked = false, matched = true, mode = "whitelist_only")),
            Triple("block_all", "612345678", CallDecision(blocked = true, matched = true, mode = "block_all")),
            Triple("allow_all", "34699000111", CallDecision(blocked = false, matched = true, mode = "allow_all")),
            Triple("desconocido", "34699000111", CallDecision(blocked = false, matched = true, mode = "desconocido")),
        )
        for ((mode, number, expected) in cases) {
            policy(mode)
            assertEquals("$mode $number", expected, CallPolicyStore.decide(app, number))
        }
    }

    @Test fun schedulesOverrideTheModeIncludingOvernight() {
        fun rule(day: Int, start: String, end: String, enabled: Boolean = true) =
            """[{"days":[$day],"start_time":"$start","end_time":"$end","mode":"block_all","enabled":$enabled}]"""
        fun mode() = CallPolicyStore.decide(app, "600111222").mode

        // At 23:30 an overnight rule for today applies, and disabling it brings back the saved
        // mode.
        val today = clockAt(23, 30)
        policy("allow_all", rule(today, "23:00", "07:00"))
        assertEquals("block_all", mode())
        policy("allow_all", rule(today, "23:00", "07:00", enabled = false))
        assertEquals("allow_all", mode())

        val tomorrow = clockAt(6, 30).let { if (it == today) it % 7 + 1 else it }
        val yesterday = if (tomorrow == 1) 7 else tomorrow - 1
        // At 06:30 the window that started the previous evening still applies, while the one
        // starting today does not.
        policy("allow_all", rule(yesterday, "23:00", "07:00"))
        assertEquals("block_all", mode())
        policy("allow_all", rule(tomorrow, "23:00", "07:00"))
        assertEquals("allow_all", mode())
        // Equal start and end times are expected to cover the whole day.
        policy("allow_all", rule(tomorrow, "06:00", "06:00"))
        assertEquals("block_all", mode())
        // A start of 25:00 is not a valid time, so the rule has no effect.
        policy("allow_all", rule(tomorrow, "25:00", "07:00"))
        assertEquals("allow_all", mode())
    }
}
