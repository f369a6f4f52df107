package com.velvovo

import android.content.Context

object CallActivitySync {
    fun flush(context: Context) {
        // Oldest calls first. The first failed upload stops the loop, so that call and the rest
        // stay queued for the next flush.
        for (call in PendingCallStore.pending(context)) {
            if (!CallControllersApi.registerCall(context, call)) break
            PendingCallStore.remove(context, call.id)
        }
    }
}
