/*
 * Delivers calls to IncomingCallScreeningService through TelecomStandIn under one active_lists
 * policy with one whitelisted and one blacklisted number. For each decision it checks what
 * follows: the Telecom response, the stored last decision, the upload queue, and whether a
 * notification or an overlay appears. notifications and overlays are getters, so each read sees
 * the current shadow state. texts and click walk the views built by the overlay, the editor and
 * the caller screen.
 */
package com.velvovo

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.telecom.Call
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovo.stubs.ContactsStandIn
import com.velvovo.stubs.TelecomStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Before fun policy() {
        // Entries are stored as bare digits while calls arrive formatted, so these tests also
        // depend on the numbers being normalised.
        CallPolicyStore.save(app, """{"mode":"active_lists","whitelist":["34612345678"],"blacklist":["34699000111"]}""")
    }

    private fun call(number: String, direction: Int = Call.Details.DIRECTION_INCOMING) =
        TelecomStandIn.deliverCall(IncomingCallScreeningService::class.java, number, direction)

    /**
     * Depth first, so labels come out in layout order; buttons count because Button is a TextView.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun click(view: View, label: String) = (0 until (view as ViewGroup).childCount).map(view::getChildAt)
        .first { it is Button && it.text == label }.performClick()

    @Test fun blacklistedCallIsBlockedRecordedAndQueued() {
        // An outgoing call to the blacklisted number passes and queues nothing.
        val outgoing = call("+34 699 000 111", Call.Details.DIRECTION_OUTGOING)
        assertFalse(outgoing.shouldDisallowCall())
        assertEquals(emptyList<PendingCall>(), PendingCallStore.pending(app))

        val response = call("+34 699 000 111")
        assertTrue(response.shouldDisallowCall() && response.shouldRejectCall() && response.shouldSkipNotification())
        // The last decision reads as bare digits, outcome and mode.
        assertEquals("34699000111 · bloqueada · active_lists", CallPolicyStore.status(app).lastDecision)
        assertTrue(PendingCallStore.pending(app).single().blocked)
        assertTrue(notifications.allNotifications.isEmpty() && overlays.isEmpty())
    }

    @Test fun unlistedCallOffersToBlockTheNumber() {
        // Overlays are not allowed by default here, so the offer comes as a notification.
        assertFalse(call("600111222").shouldDisallowCall())
        val offer = notifications.allNotifications.single()
        assertEquals("Llamada permitida", offer.extras.getString(Notification.EXTRA_TITLE))
        val blacklist = offer.actions.single { it.title == "Lista negra" }

        // Building the activity from the action's saved intent runs onCreate with the extras the
        // notification carried.
        val editor = Robolectric.buildActivity(SaveCallerActivity::class.java, shadowOf(blacklist.actionIntent).savedIntent).setup().get()
        val form = editor.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (form.getChildAt(1) as EditText).setText(" Pepe ")
        click(form, "Guardar")

        // The padded name is stored trimmed, and the single notification left now confirms the
        // save.
        assertEquals(listOf(PendingBlock(1, "600111222", "Pepe", "blacklist")), PendingBlockStore.pending(app))
        assertEquals("Bloqueo guardado", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(editor.isFinishing)
    }

    @Test fun unlistedCallOverlayLeadsToTheSameEditor() {
        ShadowSettings.setCanDrawOverlays(true)
        call("600111222")
        // With overlays allowed, the offer is drawn instead of notified.
        assertTrue(notifications.allNotifications.isEmpty())
        click(overlays.single(), "Lista negra")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SaveCallerActivity::class.java.name, intent.component!!.className)
        assertEquals("blacklist", intent.getStringExtra("list_type"))
        // The list button closes the card before starting the editor.
        assertTrue(overlays.isEmpty())
    }

    @Test fun whitelistedCallShowsTheContact() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        ContactsStandIn.install().addContact("Ana", "Ruiz", listOf("612 345 678"), "ana@correo.example", "Calle Mayor 1")

        ShadowSettings.setCanDrawOverlays(true)
        assertFalse(call("+34612345678").shouldDisallowCall())
        // Index 1 is the name row, below the title.
        assertEquals("Ana Ruiz", texts(overlays.single())[1])

        // Without the overlay the details come by notification, and its full-screen intent opens
        // FullScreenCallerActivity.
        ShadowSettings.setCanDrawOverlays(false)
        call("+34612345678")
        val alert = notifications.getNotification(5699)
        assertEquals("Ana Ruiz", alert.extras.getString(Notification.EXTRA_TITLE))
        val screen = Robolectric.buildActivity(FullScreenCallerActivity::class.java, shadowOf(alert.fullScreenIntent).savedIntent).setup().get()
        val content = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The email and address rows appear only because the contact has both; Cerrar is listed as
        // Button text.
        assertEquals(
            listOf("Llamada entrante", "Ana Ruiz", "Numero: +34612345678", "Correo: ana@correo.example", "Direccion: Calle Mayor 1", "Cerrar"),
            texts(content),
        )
        click(content, "Cerrar")
        assertTrue(screen.isFinishing)
    }
}
