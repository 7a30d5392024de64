/*
 * Started with the capture dialog's resultCode and data intent, the service turns them into a
 * MediaProjection, goes foreground and mirrors the display through a VirtualDisplay into an
 * ImageReader. Each frame is cropped, compressed at quality 70 and base64-encoded for the
 * companion's listener. The same listener hears onState(true) once capture is set up and
 * onState(false) from onDestroy. The static running flag turns away a second start while one
 * capture runs. onDestroy releases the display, the reader and the projection, in that order.
 */
package expo.modules.screenbroadcast

import android.app.*
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.*
import android.hardware.display.*
import android.media.*
import android.media.projection.*
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Mirrors the screen into an ImageReader and hands each frame on as a JPEG. */
class ScreenCaptureService : Service() {
  interface Listener {
    fun onFrame(base64: String, width: Int, height: Int)
    fun onState(active: Boolean)
  }

  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var reader: ImageReader? = null

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A start while a capture runs is dropped, so only one projection and display exist at a time.
    // A null intent carries no projection data.
    if (running || intent == null) return START_NOT_STICKY
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Screen broadcast", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_menu_camera)
      .setContentTitle("Broadcasting the screen").setOngoing(true).build()
    // withMic adds the microphone type to the media-projection one; true gives MEDIA_PROJECTION or
    // MICROPHONE, false gives MEDIA_PROJECTION alone.
    val mic = if (intent.getBooleanExtra("withMic", false)) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
    // Going foreground must come before getMediaProjection, as Android requires a running
    // media-projection foreground service for that call.
    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or mic)

    val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    @Suppress("DEPRECATION")
    val projection = intent.getParcelableExtra<Intent>("data")?.let { manager.getMediaProjection(intent.getIntExtra("resultCode", 0), it) }
    if (projection == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    this.projection = projection
    projection.registerCallback(object : MediaProjection.Callback() {
      // When the projection ends from outside, the service stops itself and onDestroy frees the
      // display and reader.
      override fun onStop() = stopSelf()
    }, null)

    val metrics = resources.displayMetrics
    // The reader has the full screen size in pixels and holds at most 2 images; each one is closed
    // by use after sendFrame, and a null from acquireNextImage is skipped.
    val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
    // A null handler makes the listener run on the calling thread's looper, here the main one.
    reader.setOnImageAvailableListener({ it.acquireNextImage()?.use(::sendFrame) }, null)
    this.reader = reader
    display = projection.createVirtualDisplay("ScreenBroadcast", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null)
    running = true
    listener?.onState(true)
    return START_NOT_STICKY
  }

  private fun sendFrame(image: Image) {
    val plane = image.planes[0]
    // Rows may be padded: take whole rows, then crop.
    val rows = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
    rows.copyPixelsFromBuffer(plane.buffer)
    val jpeg = ByteArrayOutputStream()
    Bitmap.createBitmap(rows, 0, 0, image.width, image.height).compress(Bitmap.CompressFormat.JPEG, 70, jpeg)
    listener?.onFrame(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), image.width, image.height)
  }

  /**
   * running is cleared first so that a later start is accepted again. onState(false) fires even
   * when capture never got going.
   */
  override fun onDestroy() {
    running = false
    display?.release()
    reader?.close()
    projection?.stop()
    listener?.onState(false)
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "ScreenBroadcast"
    private const val NOTIFICATION_ID = 2

    var listener: Listener? = null
    var running = false
  }
}
