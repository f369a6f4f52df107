// Stand-in for Telecom, which Robolectric lacks: it binds the app's call-screening service, hands
// it a call through the service's binder as the system does, and returns the first response it sent.
package com.velvovo.stubs

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccount
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object TelecomStandIn {
    fun <T : CallScreeningService> deliverCall(
        service: Class<T>,
        number: String,
        direction: Int = Call.Details.DIRECTION_INCOMING,
    ): CallScreeningService.ParcelableCallResponse {
        val binder = Robolectric.buildService(service).create().get().onBind(Intent(CallScreeningService.SERVICE_INTERFACE))
        val responses = mutableListOf<CallScreeningService.ParcelableCallResponse?>()
        val adapter = object : ICallScreeningAdapter.Stub() {
            // The framework itself answers null for an outgoing call.
            override fun onScreeningResponse(callId: String, component: ComponentName, answer: CallScreeningService.ParcelableCallResponse?) {
                responses += answer
            }
        }
        val call = ParcelableCall.ParcelableCallBuilder()
            .setId("call-${System.nanoTime()}")
            .setState(Call.STATE_RINGING)
            .setHandle(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
            .setCallDirection(direction)
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .setCreationTimeMillis(System.currentTimeMillis())
            .createParcelableCall()
        ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
        shadowOf(Looper.getMainLooper()).idle()
        return checkNotNull(responses.firstOrNull()) { "the service sent no response" }
    }
}
