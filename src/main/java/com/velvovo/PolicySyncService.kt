/*
 * Foreground service that runs one background thread while a session exists. The thread syncs the
 * policy, flushes queued call activity and future blocks, updates the ongoing notification, then
 * sleeps 30 seconds. The running flag stops repeated start commands from creating a second thread,
 * and it tells the loop to stop. onDestroy clears the flag and interrupts the sleep. If the
 * service cannot start, or the system times it out, the work moves to PolicySyncScheduler's
 * WorkManager jobs.
 */
package com.velvovo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

class PolicySyncService : Service() {
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Going to the foreground in onCreate means the service is promoted quickly after
        // startForegroundService.
        startForeground(NOTIFICATION_ID, notification("Sincronización activa"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no session there is nothing to sync, and START_NOT_STICKY keeps the system from
        // recreating the service.
        if (SmartCallSession.load(applicationContext) == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Only the first start command creates the thread; later ones return START_STICKY and
        // leave the running loop alone.
        if (running.compareAndSet(false, true)) {
            worker = Thread {
                while (running.get()) {
                    // The sync result only picks the notification text; the two flushes run
                    // whether it succeeds or fails.
                    val synced = CallControllersApi.syncPolicy(applicationContext)
                    CallActivitySync.flush(applicationContext)
                    FutureBlockSync.flush(applicationContext)
                    // A stop during the sync must not post the ongoing notification again.
                    if (!running.get()) break
                    updateNotification(
                        if (synced) "Reglas actualizadas automáticamente"
                        else "Esperando conexión para actualizar reglas"
                    )
                    // An interrupt from onDestroy wakes this sleep, and the catch then ends the
                    // loop.
                    try {
                        Thread.sleep(SYNC_INTERVAL_MS)
                    } catch (error: InterruptedException) {
                        break
                    }
                }
            }.apply {
                name = "CallControllersPolicySync"
                start()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY
    }

    override fun onDestroy() {
        running.set(false)
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    /**
     * When the system ends the foreground service for reaching its time limit, periodic
     * WorkManager syncing takes over and this start is stopped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        PolicySyncScheduler.schedule(applicationContext)
        stopSelf(startId)
    }

    private fun createChannel() {
        // Notification channels exist only from API 26, and older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Actualización de reglas",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantiene las listas de llamadas actualizadas con la web"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents
     * on newer Android versions.
     */
    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("callControllers activo")
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /**
     * Posting again with the same ID replaces the notification, and setOnlyAlertOnce keeps these
     * updates silent.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(text))
    }

    companion object {
        private const val CHANNEL_ID = "callcontrollers_policy_sync"
        private const val NOTIFICATION_ID = 1201
        private const val SYNC_INTERVAL_MS = 30000L

        fun start(context: Context) {
            if (SmartCallSession.load(context.applicationContext) == null) return
            val intent = Intent(context.applicationContext, PolicySyncService::class.java)
            try {
                ContextCompat.startForegroundService(context.applicationContext, intent)
            } catch (error: Throwable) {
                // If starting the foreground service throws, for example because background starts
                // are restricted, WorkManager jobs take over the syncing.
                PolicySyncScheduler.schedule(context.applicationContext)
            }
        }

        fun stop(context: Context) {
            context.applicationContext.stopService(
                Intent(context.applicationContext, PolicySyncService::class.java)
            )
        }
    }
}
