// The example: the host loads the three modules, calls each function and prints each result and event.
package example

import android.app.Activity
import android.content.Intent
import host.Host
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import shadows.ShadowProjection
import java.util.concurrent.TimeUnit

/**
 * Robolectric supplies the Android classes, so Activity, Intent and the main looper work in a
 * plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * One host for the whole run, so its event list keeps growing until show clears it.
   */
  private val host = Host()

  private fun call(module: String, function: String, vararg args: Any?) =
    show("$module.$function${args.toList()} -> ${host.call(module, function, *args)}")

  private fun show(line: String) {
    println(line)
    // String values are cut to their first 20 characters; other values print unchanged.
    for ((name, body) in host.events) println("  $name ${body.mapValues { (it.value as? String)?.take(20) ?: it.value }}")
    // Clearing makes each block list only the events since the previous show.
    host.events.clear()
  }

  @Test fun run() {
    val url = "https://shop.example.com"
    call("BillingCookies", "set", url, listOf("id=1", "region=eu; Domain=.example.com"))
    for (function in listOf("names", "clear")) call("BillingCookies", function, url)
    // The permission is granted before the service starts.
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    call("MicForegroundService", "start", "Recording", "0:00")
    // Moves the main looper 15 seconds ahead so any delayed work runs before printing.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
    show("15 s later:")
    call("MicForegroundService", "update", "Recording", "0:15", false, 5000.0)
    call("MicForegroundService", "stop")
    host.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    call("ScreenBroadcast", "presentBroadcastPicker")
    // Sends an OK result to the host, which stands in for answering the picker's dialog.
    host.activityResult(23388, Activity.RESULT_OK, Intent())
    // The hex literal is a Long, so toInt keeps the same 32 bits as a signed Int.
    ShadowProjection.drawFrame(0xff2080ff.toInt())
    host.pump()
    show("dialog answered OK, frame drawn:")
    for (function in listOf("isBroadcasting", "stopBroadcast")) call("ScreenBroadcast", function)
  }
}
