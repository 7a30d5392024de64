/*
 * Runs a microphone foreground service from JS and keeps JS alive while it runs. start checks the
 * RECORD_AUDIO grant, launches the service, begins a main-looper tick that emits onTick, and opens
 * a headless JS task. update forwards new notification text to the service. stop and module
 * destruction cancel the tick and finish the task; only stop also stops the service.
 */
package expo.modules.micforegroundservice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MicForegroundServiceModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Clearing this stops a tick that is already running from posting itself again.
   */
  private var ticking = false
  private var keepAliveTaskId: Int? = null

  private fun stopTicking() {
    ticking = false
    handler.removeCallbacks(tick)
  }

  /**
   * Starts the headless JS keep-alive task so JS timers keep running while React Native is
   * backgrounded.
   */
  private fun startKeepAlive() {
    // Without a ReactContext no task starts, yet start still returns true.
    val reactContext = appContext.reactContext as? ReactContext ?: return

    UiThreadUtil.runOnUiThread {
      // Only one instance of the keep-alive task is started at a time.
      if (keepAliveTaskId != null) return@runOnUiThread
      try {
        val taskContext = HeadlessJsTaskContext.getInstance(reactContext)
        // The returned id is kept so finishTask can end this exact task; allowedInForeground is
        // true because start usually runs with the app visible.
        keepAliveTaskId = taskContext.startTask(
          HeadlessJsTaskConfig(KEEP_ALIVE_TASK, Arguments.createMap(), 0L, true),
        )
      } catch (e: Exception) {
        // On failure the id stays null, so a later start tries again.
        Log.w(TAG, "Could not start the keep-alive task; JS timers pause off screen", e)
      }
    }
  }

  private fun stopKeepAlive() {
    val reactContext = appContext.reactContext as? ReactContext

    UiThreadUtil.runOnUiThread {
      val taskId = keepAliveTaskId ?: return@runOnUiThread
      // The id is cleared before finishing, so repeated stops do nothing; it is dropped even when
      // the context is gone.
      keepAliveTaskId = null
      reactContext?.let { HeadlessJsTaskContext.getInstance(it).finishTask(taskId) }
    }
  }

  /** Fires an `onTick` event every [TICK_MS] while recording is active. */
  private val tick = object : Runnable {
    override fun run() {
      if (!ticking) return
      sendEvent("onTick", emptyMap<String, Any?>())
      handler.postDelayed(this, TICK_MS)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("MicForegroundService")

    Events("onTick")

    AsyncFunction("start") { title: String, body: String ->
      val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()

      // Without the RECORD_AUDIO/`microphone` FGS-type privilege, Android 14 throws on startForeground.
      val hasMic = reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      // With no grant, neither the service, the tick nor the keep-alive starts.
      if (!hasMic) return@AsyncFunction false

      val intent = Intent(reactContext, MicForegroundService::class.java)
        .putExtra("title", title)
        .putExtra("body", body)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(intent)
      } else {
        reactContext.startService(intent)
      }

      // This guard stops a repeated start from posting a second tick chain; the first onTick comes
      // 15 s after start.
      if (!ticking) {
        ticking = true
        handler.postDelayed(tick, TICK_MS)
      }
      startKeepAlive()
      true
    }

    AsyncFunction("update") { title: String, body: String, silent: Boolean, intervalMs: Double? ->
      appContext.reactContext?.let {
        // The JS number is truncated to Long, and null stays null.
        MicForegroundService.update(it, title, body, silent, intervalMs?.toLong())
      } ?: false
    }

    AsyncFunction("stop") {
      // These run before the context check, so they stop even when stop returns false.
      stopTicking()
      stopKeepAlive()

      val reactContext = appContext.reactContext ?: return@AsyncFunction false
      // The JS result is stopService's: true only if a service was running.
      reactContext.stopService(Intent(reactContext, MicForegroundService::class.java))
    }

    OnDestroy {
      // The service itself keeps running here.
      stopTicking()
      stopKeepAlive()
    }
  }

  companion object {
    // Task key of the headless keep-alive task.
    private const val KEEP_ALIVE_TASK = "MicForegroundServiceKeepAlive"
    private const val TAG = "MicForegroundService"
    private const val TICK_MS = 15_000L
  }
}
