/*
 * Screens each call against the stored policy and acts on the outcome. onScreenCall answers
 * Telecom first, then logs the decision and keeps it as the last decision. It then queues the call
 * for upload, where an IOException is only logged, and starts PolicySyncService. Only allowed
 * calls get follow-up UI. A number found on a list shows its caller details, and any other allowed
 * number gets an offer to save it on a list. callerInfo reads those details from the contacts
 * provider.
 */
package com.velvovo

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.telecom.Call
import android.telecom.CallScreeningService
import java.io.IOException

/**
 * Telecom hands every incoming call to this service once the app holds the call-screening role.
 */
class IncomingCallScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        // Outgoing calls are let through untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }
        // handle is null for a withheld number; decide gets that null and the log shows oculto.
        val number = callDetails.handle?.schemeSpecificPart
        val decision = CallPolicyStore.decide(this, number)
        // One flag sets all three, so a blocked call is disallowed, rejected and raises no
        // missed-call notification.
        respondToCall(
            callDetails,
            CallResponse.Builder()
                .setDisallowCall(decision.blocked)
                .setRejectCall(decision.blocked)
                .setSkipNotification(decision.blocked)
                .build(),
        )
        DebugLog.add(this, "Llamada de ${number ?: "oculto"} ${if (decision.blocked) "bloqueada" else "permitida"} (${decision.mode})")

        CallPolicyStore.saveLastDecision(this, number, decision)
        try {
            PendingCallStore.enqueue(this, number, decision)
        } catch (error: IOException) {
            DebugLog.add(this, "No se pudo guardar la llamada: ${error.message}")
        }
        // The service uploads the queued event.
        PolicySyncService.start(this)

        if (decision.blocked) return
        if (decision.matched) {
            CallerPresenter.show(this, callerInfo(number.orEmpty()))
        } else {
            FutureBlockNotification.showOverlayOrNotification(this, number.orEmpty())
        }
    }

    /**
     * Fields stay blank without READ_CONTACTS or a matching contact.
     */
    private fun callerInfo(number: String): CallerInfo {
        // Starts with only the number, so each early return still yields a card that can be shown.
        var info = CallerInfo(number, "", "", "", "")
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return info
        runCatching {
            val lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            val contactId = contentResolver.query(lookup, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return info
            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3),
                "${ContactsContract.Data.CONTACT_ID} = ?",
                arrayOf(contactId.toString()),
                "${ContactsContract.Data._ID} ASC",
            )?.use { cursor ->
                // The first name, email and address found are kept.
                while (cursor.moveToNext()) {
                    // For StructuredName, DATA2 and DATA3 are given and family name; for Email and
                    // StructuredPostal, DATA1 is the address.
                    info = when (cursor.getString(0)) {
                        StructuredName.CONTENT_ITEM_TYPE -> info.copy(
                            nombre = info.nombre.ifBlank { cursor.getString(2).orEmpty() },
                            apellido = info.apellido.ifBlank { cursor.getString(3).orEmpty() },
                        )
                        Email.CONTENT_ITEM_TYPE -> info.copy(correo = info.correo.ifBlank { cursor.getString(1).orEmpty() })
                        StructuredPostal.CONTENT_ITEM_TYPE -> info.copy(direccion = info.direccion.ifBlank { cursor.getString(1).orEmpty() })
                        else -> info
                    }
                }
            }
        }.onFailure { DebugLog.add(this, "No se pudo leer el contacto: ${it.message}") }
        // A failure part way through keeps whatever fields were filled before it.
        return info
    }
}
