/*
 * Runs PolicySyncWorker through WorkManager as a periodic job and as a one-off immediate job, and
 * both need a connected network. Unique names mean repeated calls update or replace the existing
 * work instead of adding more. schedule sets up both jobs, and cancel removes both.
 */
package com.velvovo

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PolicySyncScheduler {
    private const val PERIODIC_NAME = "callcontrollers_policy_periodic"
    private const val IMMEDIATE_NAME = "callcontrollers_policy_immediate"

    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        // Fifteen minutes is the shortest periodic interval WorkManager allows.
        val periodicRequest = PeriodicWorkRequestBuilder<PolicySyncWorker>(
            15L,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()
        // UPDATE applies the new request to an existing periodic job without cancelling it, so its
        // schedule carries on.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )
        syncNow(context)
    }

    fun syncNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<PolicySyncWorker>()
            .setConstraints(constraints)
            .build()
        // REPLACE cancels any immediate sync still pending and queues this one in its place.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            IMMEDIATE_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun cancel(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.cancelUniqueWork(PERIODIC_NAME)
        workManager.cancelUniqueWork(IMMEDIATE_NAME)
    }
}
