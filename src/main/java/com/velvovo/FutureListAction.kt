/*
 * Handles a chosen list action by queuing the entry, showing a confirmation under the given
 * notification id, and starting PolicySyncService.
 */
package com.velvovo

import android.content.Context

object FutureListAction {
    fun execute(context: Context, phone: String, name: String, listType: String, notificationId: Int) {
        PendingBlockStore.enqueue(context.applicationContext, phone, name, listType)
        FutureBlockNotification.showQueued(context.applicationContext, phone, listType, notificationId)
        PolicySyncService.start(context.applicationContext)
    }
}
