/*
 * Sends queued list entries in order and removes each one only after its send succeeds; the first
 * failure stops the loop, keeping the rest queued.
 */
package com.velvovo

import android.content.Context

object FutureBlockSync {
    fun flush(context: Context) {
        for (block in PendingBlockStore.pending(context)) {
            if (!CallControllersApi.addToList(context, block.phone, block.name, block.listType)) break
            PendingBlockStore.remove(context, block.id)
        }
    }
}
