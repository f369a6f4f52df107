/*
 * Runs the CallPermissions module and the background sync classes against ApiServer, an in-process
 * HTTPS server whose users, lists and device bindings are kept in memory. Each module call gets a
 * fresh Answer, which is awaited when the method settles from its own thread. Stopping and
 * restarting the server makes requests fail and then succeed again with that memory kept. A new
 * ANDROID_ID makes the app look like a second phone.
 */
package com.velvovo

import android.app.NotificationManager
import android.content.ContentValues
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.velvovo.stubs.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ServerRequestsTest {
    /**
     * JUnit 4 builds a new instance for every test, so each test starts its own server and
     * stopServer frees the port afterwards.
     */
    private val server = ApiServer().start()
    private val module = openApp().second

    @After fun stopServer() = server.stop()

    private fun login(username: String = "demo", password: String = "demo-1234") = module.saveSession(username, password, Answer())

    /**
     * One map per phone, named N plus the phone, so "600111222" becomes name "N600111222" with
     * phone "600111222".
     */
    private fun contacts(vararg phones: String) = Arguments.createArray().apply {
        phones.forEach { phone -> pushMap(Arguments.createMap().apply { putString("name", "N$phone"); putString("phone", phone) }) }
    }

    @Test fun syncStoresServedPolicyAndReportsConflictsAndFailures() {
        login()
        // also hands the new Answer to syncPolicy as its promise; await then blocks until the
        // method settles it, for up to 20 seconds.
        assertEquals(true, Answer().also(module::syncPolicy).await().value)
        val status = (Answer().also(module::getPolicyStatus).value as ReadableMap).toHashMap()
        assertEquals(listOf(1, 1, "2026-12-01T09:00:00Z"), listOf(status["whitelistCount"], status["blacklistCount"], status["updatedAt"]))

        // Another phone with the same user is refused, and its session ends.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "otro-telefono")
        // The server is still bound to the first device for demo, so it answers 409, which the
        // module reports as DEVICE_CONFLICT while clearing the session.
        assertEquals("DEVICE_CONFLICT", Answer().also(module::syncPolicy).await().code)
        assertNull(SmartCallSession.load(app))

        // Another user signs in so that the next failure comes only from the stopped server, not
        // from demo's device binding.
        login("otra", "otra-1234")
        server.stop()
        assertEquals("SYNC_FAILED", Answer().also(module::syncPolicy).await().code)
    }

    @Test fun contactsAreImportedIntoAList() {
        assertEquals("CONTACTS_IMPORT_FAILED", Answer().also { module.importPhoneContacts("whitelist", contacts("600111222"), it) }.await().code)
        login()
        // Of the three entries, one is imported and one skipped. The local whitelist then reads 2,
        // the served list of one plus the import, although this test never calls syncPolicy.
        val counts = (Answer().also { module.importPhoneContacts("whitelist", contacts("+34 600 111 222", "34612345678", ""), it) }.await().value as ReadableMap).toHashMap()
        assertEquals(listOf(1, 1), listOf(counts["imported"], counts["skipped"]))
        assertEquals(2, CallPolicyStore.status(app).whitelistCount)
        // Bad list names and blank contacts are rejected at once, so these two calls need no
        // await.
        assertEquals("INVALID_LIST", Answer().also { module.importPhoneContacts("gris", contacts("600111222"), it) }.code)
        assertEquals("EMPTY_CONTACTS", Answer().also { module.importPhoneContacts("blacklist", contacts(" "), it) }.code)
    }

    @Test fun logoutReleasesThePhone() {
        login()
        server.stop()
        assertEquals("LOGOUT_FAILED", Answer().also(module::logoutDevice).await().code)
        assertEquals("demo", SmartCallSession.load(app)?.username)

        // The restarted server kept its memory, so demo stays bound to this phone until the logout
        // below.
        server.start()
        assertEquals(true, Answer().also(module::logoutDevice).await().value)
        assertNull(SmartCallSession.load(app))
        // Released, the user may sign in from another phone.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "otro-telefono")
        // Logout cleared the binding, so the new device is accepted.
        login()
        assertEquals(true, Answer().also(module::syncPolicy).await().value)
    }

    @Test fun webAdminOpensWithATicket() {
        login(password = "mala")
        assertEquals("WEB_ACCESS_FAILED", Answer().also(module::openWebAdmin).await().code)
        login()
        assertEquals(true, Answer().also(module::openWebAdmin).await().value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebAdminActivity::class.java.name, intent.component!!.className)
        // The ticket is the server's UUID, 36 hex digits and dashes, placed into the app-login
        // address with embedded=1.
        assertTrue(intent.getStringExtra("web_admin_url")!!.matches(Regex("https://admin-portal.example/app-login\\?ticket=[0-9a-f-]{36}&embedded=1")))
    }

    @Test fun callUploadsStopAtTheFirstRefusal() {
        login()
        // This row is written straight into the table, and its occurred_at fails OffsetDateTime
        // parsing, so the server refuses it with 422.
        PendingCallDatabase(app).use {
            it.writableDatabase.insert("pending_calls", null, ContentValues().apply {
                put("event_key", "mala"); put("phone", "600111222"); put("blocked", 0); put("matched", 0)
                put("mode", "allow_all"); put("occurred_at", "ayer")
            })
        }
        PendingCallStore.enqueue(app, "+34 699 000 111", CallDecision(blocked = true, matched = true, mode = "active_lists"))
        CallActivitySync.flush(app)
        // Both stay queued, the valid call too, since the flush stops at the first refusal.
        assertEquals(2, PendingCallStore.pending(app).size)

        // Dropping the refused row, first in the queue, lets the next flush reach the valid call.
        PendingCallStore.remove(app, PendingCallStore.pending(app).first().id)
        CallActivitySync.flush(app)
        assertEquals(emptyList<PendingCall>(), PendingCallStore.pending(app))
        assertEquals("blocked", server.calls.values.single().getString("action"))
    }

    @Test fun listRequestsAreSentAndKeptUntilAccepted() {
        login()
        PendingBlockStore.enqueue(app, "34699000111", "Ya estaba", "blacklist")
        PendingBlockStore.enqueue(app, "600 333 444", "Nuevo", "blacklist")
        server.stop()
        FutureBlockSync.flush(app)
        assertEquals(2, PendingBlockStore.pending(app).size)

        server.start()
        FutureBlockSync.flush(app)
        assertEquals(emptyList<PendingBlock>(), PendingBlockStore.pending(app))
        // Both entries left the queue while the blacklist grew only from 1 to 2. So one number was
        // already listed, and the server's 409 for it still counts as delivered.
        assertEquals(2, CallPolicyStore.status(app).blacklistCount)
    }

    /** Runs the immediate sync through WorkManager, with the network it waits for. */
    private fun runSyncWork(): WorkInfo {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Each registered network callback is told of the new capabilities, as the platform would
        // do on a network change.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        PolicySyncScheduler.syncNow(app)
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            idleMain()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callcontrollers_policy_immediate").get().single()
            // A failed run that asks for a retry goes back to ENQUEUED with a run count above 0;
            // returning then skips the backoff wait.
            val retried = info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0
            if (info.state.isFinished || retried || System.currentTimeMillis() > deadline) return info
            Thread.sleep(20)
        }
    }

    @Test fun syncWorkerRetriesOnlyAFailedSync() {
        // WorkManager is one static instance per sandbox; these runs go through one made for this app.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWork().state)
        login()
        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWork().state)
        assertEquals(1, CallPolicyStore.status(app).whitelistCount)
        server.stop()
        val retried = runSyncWork()
        // With the server down, one attempt is made and the work is enqueued again to retry.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, 1), listOf(retried.state, retried.runAttemptCount))
    }

    @Test fun syncServiceLoopUpdatesItsNotification() {
        // The service's notification is read by its id, 1201, and its text extra.
        fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(1201)?.extras?.getString("android.text")
        val idle = org.robolectric.Robolectric.buildService(PolicySyncService::class.java).create()
        assertEquals("Sincronización activa", notificationText())
        idle.startCommand(0, 1)
        assertTrue(shadowOf(idle.get()).isStoppedBySelf)

        login()
        val service = org.robolectric.Robolectric.buildService(PolicySyncService::class.java).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 15_000
        while (notificationText() != "Reglas actualizadas automáticamente" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("Reglas actualizadas automáticamente", notificationText())
        assertEquals(1, CallPolicyStore.status(app).blacklistCount)

        // At the foreground time limit, WorkManager takes over.
        PolicySyncScheduler.cancel(app)
        // Cancelling first means the periodic work found below was enqueued by onTimeout, which is
        // called with start id 1 and the data-sync type.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callcontrollers_policy_periodic").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        service.destroy()
    }
}
