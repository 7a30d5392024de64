/*
 * Lets JS record the screen: presentBroadcastPicker opens the system capture permission dialog,
 * the activity result handler starts ScreenCaptureService with the granted result, and the service
 * reports frames and state back through a listener that is re-emitted as JS events. The listener
 * sits in a static slot on ScreenCaptureService, set on create and cleared on destroy only if it
 * still belongs to this module. While capture is active a headless JS task is held so JS timers
 * keep running, and keepAliveTaskId pairs its start and finish.
 */
package expo.modules.screenbroadcast

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS-facing bridge for the screen broadcast.
 *
 * Emits:
 *  - onScreenFrame          -> { base64: String, width: Int, height: Int }
 *  - onBroadcastStateChange -> { active: Boolean }
 */
class ScreenBroadcastModule : Module() {
  /**
   * Id of the running keep-alive headless task, or null when none; it is only read and written
   * inside runOnUiThread blocks, so start and stop cannot interleave.
   */
  private var keepAliveTaskId: Int? = null

  private val serviceListener = object : ScreenCaptureService.Listener {
    override fun onFrame(base64: String, width: Int, height: Int) {
      sendEvent("onScreenFrame", mapOf("base64" to base64, "width" to width, "height" to height))
    }

    override fun onState(active: Boolean) {
      // The keep-alive task follows the reported state, held while active and finished when
      // inactive.
      if (active) startKeepAlive() else stopKeepAlive()
      sendEvent("onBroadcastStateChange", mapOf("active" to active))
    }
  }

  /**
   * Start a headless JS task so JS timers keep running while the app is off screen.
   * The task is finished again by [stopKeepAlive].
   */
  private fun startKeepAlive() {
    val context = appContext.reactContext as? ReactContext ?: return
    UiThreadUtil.runOnUiThread {
      // Repeated active reports start only one task, because this check runs on the UI thread
      // where the id is set.
      if (keepAliveTaskId != null) return@runOnUiThread
      try {
        val taskContext = HeadlessJsTaskContext.getInstance(context)
        // The task gets an empty argument map, a timeout of 0 and permission to run while the app
        // is in the foreground.
        val taskConfig = HeadlessJsTaskConfig(KEEP_ALIVE_TASK, Arguments.createMap(), 0, true)
        keepAliveTaskId = taskContext.startTask(taskConfig)
      } catch (error: Exception) {
        // Headless JS is best-effort; a failure only gets logged.
        Log.w(TAG, "Could not start the keep-alive task; JS timers pause off screen", error)
      }
    }
  }

  private fun stopKeepAlive() {
    // If the context is gone, the id is still cleared below, so a later start is not blocked by a
    // stale id.
    val context = appContext.reactContext as? ReactContext
    UiThreadUtil.runOnUiThread {
      val taskId = keepAliveTaskId ?: return@runOnUiThread
      keepAliveTaskId = null
      if (context != null) {
        HeadlessJsTaskContext.getInstance(context).finishTask(taskId)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ScreenBroadcast")

    Events("onScreenFrame", "onBroadcastStateChange")

    OnCreate {
      ScreenCaptureService.listener = serviceListener
    }

    /** Opens the system capture permission dialog; the result is handled below. */
    Function("presentBroadcastPicker") {
      val activity = appContext.currentActivity
      // With no activity no dialog can open, so JS is told the broadcast is inactive instead of
      // waiting for a result.
      if (activity == null) {
        sendEvent("onBroadcastStateChange", mapOf("active" to false))
        return@Function null
      }
      if (ScreenCaptureService.running) {
        // Already recording — just report the current state.
        sendEvent("onBroadcastStateChange", mapOf("active" to true))
        return@Function null
      }
      val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // REQUEST_CODE lets OnActivityResult pick this dialog's result out from other activity
      // results.
      activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE)
    }

    // Receive the capture permission result and start the service with it.
    OnActivityResult { _, payload ->
      if (payload.requestCode != REQUEST_CODE) return@OnActivityResult

      val context = appContext.reactContext
      val data = payload.data

      // A denied dialog, missing result data or a missing context all end the same way, as active
      // false.
      if (payload.resultCode == Activity.RESULT_OK && data != null && context != null) {
        // Include the microphone only if RECORD_AUDIO is already granted.
        val withMic = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED

        val intent = Intent(context, ScreenCaptureService::class.java).apply {
          putExtra("resultCode", payload.resultCode)
          putExtra("data", data)
          putExtra("withMic", withMic)
        }
        try {
          // From Android O a background start of a service that captures must go through
          // startForegroundService.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
          } else {
            context.startService(intent)
          }
        } catch (error: Exception) {
          Log.w(TAG, "Could not start the screen capture service", error)
          sendEvent("onBroadcastStateChange", mapOf("active" to false))
        }
      } else {
        sendEvent("onBroadcastStateChange", mapOf("active" to false))
      }
    }

    // Reads the service's static flag directly, so no event round trip is needed.
    Function("isBroadcasting") { ScreenCaptureService.running }

    Function("stopBroadcast") {
      appContext.reactContext?.let { context ->
        context.stopService(Intent(context, ScreenCaptureService::class.java))
      }
    }

    OnDestroy {
      stopKeepAlive()
      // A newer module instance may already have replaced the listener; clearing only our own
      // keeps its events flowing.
      if (ScreenCaptureService.listener === serviceListener) {
        ScreenCaptureService.listener = null
      }
      // Capture is stopped together with the module so it does not outlive the JS side receiving
      // its events.
      appContext.reactContext?.let { context ->
        context.stopService(Intent(context, ScreenCaptureService::class.java))
      }
    }
  }

  companion object {
    /**
     * Results are filtered only by this value, so it must not clash with request codes used
     * elsewhere in the app.
     */
    private const val REQUEST_CODE = 23388
    private const val TAG = "ScreenBroadcast"
    private const val KEEP_ALIVE_TASK = "ScreenBroadcastKeepAlive"
  }
}
