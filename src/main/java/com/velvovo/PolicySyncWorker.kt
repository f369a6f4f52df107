/*
 * One WorkManager sync run that succeeds at once when there is no session. Otherwise it syncs the
 * policy and flushes both queues, and it asks WorkManager for a retry only when the policy sync
 * fails.
 */
package com.velvovo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PolicySyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        if (SmartCallSession.load(applicationContext) == null) return Result.success()
        val policySynced = CallControllersApi.syncPolicy(applicationContext)
        CallActivitySync.flush(applicationContext)
        FutureBlockSync.flush(applicationContext)
        return if (policySynced) Result.success() else Result.retry()
    }
}
