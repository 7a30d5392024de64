/*
 * Runs a foreground service of the microphone type whose ongoing notification shows a title and
 * body, and lets callers change that text while it runs. onStartCommand stores the running service
 * in the companion and posts the first notification, which alerts; onDestroy clears it, so update
 * returns false whenever no started service exists. update rebuilds the notification through that
 * instance and limits how often it alerts, using the elapsed-realtime clock kept in lastAlertAt.
 */
package expo.modules.micforegroundservice

import android.app.*
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.SystemClock

class MicForegroundService : Service() {
  /**
   * Elapsed-realtime time of the last update that alerted. It stays null until one does, so the
   * first non-silent update always alerts, even one sent straight after start.
   */
  private var lastAlertAt: Long? = null

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    instance = this
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_DEFAULT))
    val notification = notification(intent?.getStringExtra("title"), intent?.getStringExtra("body"), false)
    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    instance = null
    super.onDestroy()
  }

  private fun notification(title: String?, body: String?, silent: Boolean): Notification {
    // An update that alerts only once is silent, as the notification already shows.
    return Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle(title).setContentText(body).setOngoing(true).setOnlyAlertOnce(silent).build()
  }

  companion object {
    private const val CHANNEL_ID = "MicForegroundService"
    private const val NOTIFICATION_ID = 1
    private var instance: MicForegroundService? = null

    /** Shows [title] and [body] on the running service's notification; false when none runs. */
    fun update(context: Context, title: String, body: String, silent: Boolean, intervalMs: Long?): Boolean {
      val service = instance ?: return false
      val now = SystemClock.elapsedRealtime()
      // A non-silent update sooner than intervalMs after the last one that alerted is shown silently.
      val quiet = silent || intervalMs != null && service.lastAlertAt?.let { now - it < intervalMs } == true
      if (!quiet) service.lastAlertAt = now
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .notify(NOTIFICATION_ID, service.notification(title, body, quiet))
      return true
    }
  }
}
