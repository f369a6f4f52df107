/*
 * Checks app startup under Robolectric. The periodic policy work is enqueued at start even without
 * a session, but PolicySyncService starts only once saved credentials exist. The first test shows
 * this by saving them and running onCreate again. The second test checks that MainActivity hands
 * its component name to the React host and becomes the React context's current activity.
 */
package com.velvovo

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.defaults.StandInReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun startSchedulesSyncAndStartsServiceOnlyWithSession() {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callcontrollers_policy_periodic").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertNull(shadowOf(app).nextStartedService)

        SmartCallSession.save(app, SmartCallCredentials("demo", "demo-1234"))
        app.onCreate()
        assertEquals(PolicySyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun mainActivityHandsComponentToHost() {
        val (activity, module) = openApp()
        val host = app.reactHost as StandInReactHost
        assertEquals("VelvoVo", host.moduleName)
        assertSame(activity.get(), host.currentReactContext!!.currentActivity)
        assertEquals("CallPermissions", module.getName())
        assertTrue(app.getString(R.string.app_name).isNotBlank())
    }
}
