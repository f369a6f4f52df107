/*
 * Drives CallPermissionsModule as the JavaScript side would: each call gets a fresh Answer, and
 * the test then checks the resolved value or the error code. The module field comes from openApp,
 * so the app is running before any call. Tests that need the activity itself open their own pair.
 * Permission, role and overlay states are set on Robolectric shadows before the module reads them.
 */
package com.velvovo

import android.Manifest
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.ReadableMap
import com.velvovo.stubs.ContactsStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CallPermissionsModuleTest {
    private val module = openApp().second
    /**
     * Turns a resolved ReadableMap into a HashMap so its fields compare as plain values.
     */
    private fun map(answer: Answer) = (answer.value as ReadableMap).toHashMap()

    @Test fun sessionIsSavedReadAndClearedWithItsSyncAndPolicy() {
        // The name is saved with spaces around it and read back trimmed.
        module.saveSession(" demo ", "demo-1234", Answer())
        assertEquals("demo", map(Answer().also(module::getSession))["username"])
        module.savePolicy("""{"mode":"block_all","blacklist":["699000111"]}""", Answer())

        // Clearing also drops the saved block_all policy, so status reports active_lists; it also
        // cancels the periodic work and stops the sync service.
        module.clearSession()
        assertNull(Answer().also(module::getSession).value)
        assertEquals("active_lists", map(Answer().also(module::getPolicyStatus))["mode"])
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callcontrollers_policy_periodic").get()
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        assertEquals(PolicySyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun policyIsSavedAndReported() {
        // updated_at comes back as updatedAt, and both blacklist entries count, the one-digit one
        // included.
        assertEquals(true, Answer().also { module.savePolicy("""{"mode":"whitelist_only","whitelist":["+34 612 345 678"],"blacklist":["1","699000111"],"updated_at":"hoy"}""", it) }.value)
        val status = map(Answer().also(module::getPolicyStatus))
        assertEquals(listOf("whitelist_only", 1, 2, "hoy"), listOf(status["mode"], status["whitelistCount"], status["blacklistCount"], status["updatedAt"]))
        // Text that isn't JSON is rejected with INVALID_POLICY.
        assertEquals("INVALID_POLICY", Answer().also { module.savePolicy("no es json", it) }.code)
    }

    @Test fun deviceIdIsStableSha256() {
        val id = Answer().also(module::getDeviceId).value as String
        // 64 lowercase hex digits, the length of a SHA-256 digest, and the same value on a second
        // call.
        assertTrue(id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, Answer().also(module::getDeviceId).value)
    }

    @Test fun callPermissionsAreRequestedAndAnswered() {
        val (activity, module) = openApp()
        val answer = Answer().also(module::requestCallPermissions)
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CALL_LOG))
        // A results array of zeros grants everything, since PERMISSION_GRANTED is 0.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertEquals(true, answer.value)

        val denied = Answer().also(module::requestCallPermissions)
        // The first request's code is reused, and one denied entry is enough to answer false.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, PackageManager.PERMISSION_DENIED))
        assertEquals(false, denied.value)

        // Once the activity is destroyed there is none to ask from, so the request fails with
        // NO_ACTIVITY.
        activity.destroy()
        assertEquals("NO_ACTIVITY", Answer().also(module::requestCallPermissions).code)
    }

    @Test fun diagnosticsReportPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Only READ_CONTACTS is granted and no role is held, so the other two flags are false.
        val diagnostics = map(Answer().also(module::getDiagnostics))
        assertEquals(true, diagnostics["contactsPermission"])
        assertEquals(false, diagnostics["callLogPermission"])
        assertEquals(false, diagnostics["roleActive"])
    }

    @Test fun callScreeningRoleIsRequested() {
        // Until the role is available, the request fails with ROLE_UNAVAILABLE; after that it
        // resolves true and starts the role request screen.
        assertEquals("ROLE_UNAVAILABLE", Answer().also(module::requestCallScreeningRole).code)
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(true, Answer().also(module::requestCallScreeningRole).value)
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(app).nextStartedActivity.action)

        // hasCallScreeningRole reports a held role, not one that was only requested.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(true, Answer().also(module::hasCallScreeningRole).value)
    }

    @Test fun overlayPermissionIsReportedAndItsSettingsOpen() {
        assertEquals(false, Answer().also(module::hasOverlayPermission).value)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, Answer().also(module::hasOverlayPermission).value)
        module.openOverlaySettings()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The settings screen targets this app's own package.
        assertEquals("package:com.velvovo", intent.dataString)
    }

    @Test fun publicWebOpensAllowedPagesOnly() {
        // An allowed path opens WebAdminActivity with the full page address plus embedded=1; a
        // path outside the allowed set fails with INVALID_WEB_PATH.
        assertEquals(true, Answer().also { module.openPublicWeb("/registro", it) }.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebAdminActivity::class.java.name, intent.component!!.className)
        assertEquals("https://admin-portal.example/registro?embedded=1", intent.getStringExtra("web_admin_url"))
        assertEquals("INVALID_WEB_PATH", Answer().also { module.openPublicWeb("/login/", it) }.code)
    }

    @Test fun phoneContactsAreReadSortedAndDeduplicated() {
        // Without READ_CONTACTS the awaited answer carries CONTACTS_PERMISSION.
        assertEquals("CONTACTS_PERMISSION", Answer().also(module::getPhoneContacts).await().code)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        ContactsStandIn.install().apply {
            addContact("bruno", "Sanz", listOf("612 345 678", "123"))
            addContact("Ana", "Ruiz", listOf("+34 612-345-678"))
            addContact("Carla", "Gil", listOf("699 000 111"))
        }
        val contacts = (Answer().also(module::getPhoneContacts).await().value as com.facebook.react.bridge.ReadableArray).toArrayList()
            .map { (it as ReadableMap).toHashMap() }
        // Names come back sorted, and the lowercase first contact has no entry. His first number
        // equals the second contact's apart from the 34 prefix and separators, and 123 does not
        // appear at all.
        assertEquals(listOf("Ana Ruiz" to "+34 612-345-678", "Carla Gil" to "699 000 111"), contacts.map { it["name"] to it["phone"] })
    }
}
