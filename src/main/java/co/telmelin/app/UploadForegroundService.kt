/*
 * Shows upload progress in an ongoing, low-priority notification while the service runs in the
 * foreground. Callers use the companion's start, update and stop helpers, which pack title,
 * progress, the indeterminate flag and status into intents; onStartCommand branches on the intent
 * action. START promotes the service with startForeground under NOTIFICATION_ID, UPDATE reposts
 * under that same id so the shown notification is replaced, and STOP removes it and ends the
 * service. onCreate makes sure the channel exists before any notification is built. Each helper
 * logs dispatch failures instead of throwing them.
 */
package co.telmelin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

class UploadForegroundService : Service() {

    companion object {
        private const val TAG = "UploadForegroundSvc"
        const val CHANNEL_ID = "telmelin_uploads"
        const val CHANNEL_NAME = "Capture uploads"
        const val NOTIFICATION_ID = 4321
        const val ACTION_START = "co.telmelin.app.UploadForegroundService.START"
        const val ACTION_STOP = "co.telmelin.app.UploadForegroundService.STOP"
        const val ACTION_UPDATE = "co.telmelin.app.UploadForegroundService.UPDATE"
        const val EXTRA_TITLE = "title"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_INDETERMINATE = "indeterminate"
        const val EXTRA_STATUS = "status"

        /**
         * On Android O and later, startForegroundService obliges the service to call
         * startForeground soon after, and the ACTION_START branch does that. Any throwable from
         * the dispatch is logged and swallowed, so the caller carries on.
         */
        fun start(context: Context, title: String, progress: Int, indeterminate: Boolean, status: String) {
            val intent = Intent(context, UploadForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_PROGRESS, progress)
                putExtra(EXTRA_INDETERMINATE, indeterminate)
                putExtra(EXTRA_STATUS, status)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to start UploadForegroundService: ${e.message}")
            }
        }

        /**
         * Sent with plain startService, not startForegroundService, so this path makes no
         * startForeground promise, and onStartCommand only reposts the notification.
         */
        fun update(context: Context, title: String, progress: Int, indeterminate: Boolean, status: String) {
            val intent = Intent(context, UploadForegroundService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_PROGRESS, progress)
                putExtra(EXTRA_INDETERMINATE, indeterminate)
                putExtra(EXTRA_STATUS, status)
            }
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to deliver UPDATE to UploadForegroundService: ${e.message}")
            }
        }

        /**
         * STOP also goes through startService. If the service is not running, it is created, and
         * then onStartCommand stops it at once.
         */
        fun stop(context: Context) {
            val intent = Intent(context, UploadForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to deliver STOP to UploadForegroundService: ${e.message}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra means indeterminate here, while the UPDATE branch defaults to
                // false.
                val title = intent.getStringExtra(EXTRA_TITLE) ?: "Uploading captures"
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0)
                val indeterminate = intent.getBooleanExtra(EXTRA_INDETERMINATE, true)
                val status = intent.getStringExtra(EXTRA_STATUS) ?: ""
                val notification = buildNotification(title, progress, indeterminate, status)
                try {
                    // If promotion throws, the service stops itself rather than keep running
                    // without a foreground notification.
                    startForeground(NOTIFICATION_ID, notification)
                } catch (e: Throwable) {
                    Log.w(TAG, "startForeground failed: ${e.message}")
                    stopSelf()
                }
            }
            ACTION_STOP -> {
                try {
                    // STOP_FOREGROUND_REMOVE also takes down the notification. Errors are ignored
                    // so that stopSelf still runs.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } catch (_: Throwable) { }
                stopSelf()
            }
            ACTION_UPDATE -> {
                val title = intent.getStringExtra(EXTRA_TITLE) ?: "Uploading captures"
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0)
                val indeterminate = intent.getBooleanExtra(EXTRA_INDETERMINATE, false)
                val status = intent.getStringExtra(EXTRA_STATUS) ?: ""
                val notification = buildNotification(title, progress, indeterminate, status)
                // Posting with the same NOTIFICATION_ID replaces the foreground notification in
                // place, and setOnlyAlertOnce in buildNotification keeps repeated updates silent.
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                try {
                    nm.notify(NOTIFICATION_ID, notification)
                } catch (e: Throwable) {
                    Log.w(TAG, "notify update failed: ${e.message}")
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so a new start call is needed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Creating the channel only when it is absent makes later onCreate calls skip the
            // creation step.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Background upload progress"
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        }
    }

    private fun buildNotification(title: String, progress: Int, indeterminate: Boolean, status: String): Notification {
        // Tapping opens the app's launch intent. If the package has none, the notification gets no
        // content intent. FLAG_IMMUTABLE meets the mutability flag that newer Android versions
        // require on PendingIntents.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pi = if (launchIntent != null) PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) else null
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(status)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress.coerceIn(0, 100), indeterminate)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        if (pi != null) builder.setContentIntent(pi)
        return builder.build()
    }
}
