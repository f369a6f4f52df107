/*
 * Runs the whole app in one Robolectric test as a walkthrough: nothing is asserted, and each
 * result is only printed. ApiServer starts first and is stopped in finally, so it goes down even
 * when a step throws. The calls come in the order the JavaScript side would use. First the device
 * id, session, policy sync and status. Then the phone contacts once READ_CONTACTS is granted, and
 * their import into the whitelist. Last, one incoming call through the screening service and a
 * second status read.
 */
package com.velvovo

import android.Manifest
import com.facebook.react.bridge.ReadableArray
import com.velvovo.stubs.ApiServer
import com.velvovo.stubs.ContactsStandIn
import com.velvovo.stubs.TelecomStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric (MainApplication, then MainActivity) beside the API stand-in,
 * and plays the JavaScript side: it calls the CallPermissions module and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        val server = ApiServer().start()
        try {
            val (activity, module) = openApp()
            println("MainActivity abierta: ${activity.get().javaClass.simpleName}")
            // Creates a fresh Answer, hands it to the call, waits for it and prints it, then
            // returns that Answer so its value can be reused, as the contacts array is below.
            fun show(method: String, call: (Answer) -> Unit) = Answer().also { call(it); println("$method -> ${it.await()}") }

            show("getDeviceId") { module.getDeviceId(it) }
            show("saveSession") { module.saveSession("demo", "demo-1234", it) }
            show("syncPolicy") { module.syncPolicy(it) }
            show("getPolicyStatus") { module.getPolicyStatus(it) }

            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
            ContactsStandIn.install().apply {
                addContact("Luis", "Prieto", listOf("+34 600 111 222"))
                addContact("Marta", "Gómez", listOf("611 222 333"))
            }
            val contacts = show("getPhoneContacts") { module.getPhoneContacts(it) }.value as ReadableArray
            show("importPhoneContacts") { module.importPhoneContacts("whitelist", contacts, it) }

            val response = TelecomStandIn.deliverCall(IncomingCallScreeningService::class.java, "+34 699 000 111")
            println("Llamada entrante +34 699 000 111 -> ${if (response.shouldDisallowCall()) "bloqueada" else "permitida"}")
            show("getPolicyStatus") { module.getPolicyStatus(it) }
        } finally {
            server.stop()
        }
    }
}
