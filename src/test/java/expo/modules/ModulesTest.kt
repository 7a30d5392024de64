/*
 * Robolectric tests drive the three modules through Host by module and function name, as
 * JavaScript would. They check results, emitted events, started services, the shown notification
 * and the active headless tasks. Small helpers reduce each of these to plain values, so most
 * assertions compare a single list. Each test gets a fresh Host, which creates the modules, and an
 * activity from which the capture dialog is started.
 */
package expo.modules

import android.Manifest.permission.RECORD_AUDIO
import android.app.*
import android.app.Activity.*
import android.app.Notification.*
import android.content.Intent
import android.content.pm.ServiceInfo.*
import android.webkit.CookieManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.screenbroadcast.*
import host.Host
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import shadows.ShadowProjection
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val none = listOf<String>()
  private fun cookies(function: String, vararg args: Any?) = host.call("BillingCookies", function, *args)
  private fun mic(function: String, vararg args: Any?) = host.call("MicForegroundService", function, *args)
  private fun screen(function: String) = host.call("ScreenBroadcast", function)
  /**
   * Returns the running total of events, not the count since the last call, because events are
   * only cleared where a test does so.
   */
  private fun ticksAfter(ms: Long) = idleMainLooper(ms, MILLISECONDS).let { host.events.size }
  private fun states() = host.events.filter { it.first == "onBroadcastStateChange" }.map { it.second["active"] }
  private fun tasks() = HeadlessJsTaskContext.getInstance(host.appContext.reactContext as ReactContext).activeTasks.values.toList()
  /**
   * Notification 1 is the mic service's. It is read as "title body alerts X", where X is true
   * unless FLAG_ONLY_ALERT_ONCE is set.
   */
  private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    .run { "${extras.getString(EXTRA_TITLE)} ${extras.getString(EXTRA_TEXT)} alerts ${flags and FLAG_ONLY_ALERT_ONCE == 0}" }
  /**
   * The permission is granted first, since start without it returns false.
   */
  private fun startMic() = shadowOf(app).grantPermissions(RECORD_AUDIO).let { mic("start", "Recording", "0:00") }
  private fun answerPicker(resultCode: Int) {
    host.appContext.currentActivity = activity
    screen("presentBroadcastPicker")
    assertEquals(23388, shadowOf(activity).nextStartedActivityForResult.requestCode)
    // The code must match the one the dialog was started with, or the module ignores nothing else
    // to react to.
    host.activityResult(23388, resultCode, Intent())
  }

  @Test fun setThenNamesGivesDistinctNames() {
    CookieManager.getInstance().setAcceptCookie(false)
    // Turning acceptance off first proves that set turns it back on.
    assertEquals(true, cookies("set", "https://a.example.org/cart/1", listOf("a=1", "a=2; Path=/cart", "b=3")))
    assertTrue(CookieManager.getInstance().acceptCookie())
    // a=1 (given Path=/) and a=2 with Path=/cart both match /cart/, so names gives a only once;
    // nothing was set for b.example.org, so its list is empty.
    assertEquals(listOf(listOf("a", "b"), none), listOf("a.example.org/cart/", "b.example.org").map { cookies("names", "https://$it") })
  }

  @Test fun clearKeepsOnlyParentDomainCookies() {
    val url = "https://shop.example.com"
    cookies("set", url, listOf("a=1", "b=2; Domain=shop.example.com", "c=3; Domain=.shop.example.com"))
    // clear removes host-only cookies and those with Domain shop.example.com, with or without a
    // leading dot, and returns the names left.
    assertEquals(none, cookies("clear", url))
    cookies("set", url, listOf("a=1", "p=2; Domain=.example.com"))
    // p belongs to the parent .example.com, so it survives clear and names still returns it.
    assertEquals(listOf(listOf("p"), listOf("p")), listOf(cookies("clear", url), cookies("names", url)))
  }

  @Test fun micStartNeedsRecordAudioAndKeepsOneTickChainAndTask() {
    // Without RECORD_AUDIO, start fails and no service is started.
    assertEquals(listOf(false, null), listOf(mic("start", "Recording", "0:00"), shadowOf(app).nextStartedService))
    assertEquals(true, startMic())
    startMic()
    assertEquals("Recording 0:00 alerts true", shown())
    // Ticks come every 15 s: none by 14 999 ms, the first at 15 000 ms and the second 15 s later,
    // giving totals 0, 1, 2 despite the double start.
    assertEquals(listOf(0, 1, 2), listOf(14_999L, 1L, 15_000L).map(::ticksAfter))
    assertEquals(listOf("MicForegroundServiceKeepAlive"), tasks())
  }

  @Test fun micUpdateSilencesAlertsSoonerThanTheInterval() {
    startMic()
    // The first update is silent, so it never alerts; the next is the first to alert; 999 ms on it
    // is quiet; 1 ms later, at 1000 ms, it alerts, so 1000.9 acts as 1000.
    val shown = listOf(true to 0L, false to 0L, false to 999L, false to 1L).map { (silent, wait) ->
      ticksAfter(wait)
      mic("update", "Paused", "$wait", silent, 1000.9)
      shown()
    }
    assertEquals(listOf("0 alerts false", "0 alerts true", "999 alerts false", "1 alerts true").map { "Paused $it" }, shown)
  }

  @Test fun micStopEndsTicksTaskAndService() {
    startMic()
    // After stop there is no service instance, so update returns false; no ticks come in 30 s and
    // the task is finished.
    assertEquals(listOf(true, false, 0, none), listOf(mic("stop"), mic("update", "", "", false, null), ticksAfter(30_000), tasks()))
  }

  @Test fun micDestroyedModuleEndsTicksAndTask() {
    startMic()
    // Destroying the module without calling stop must still end the ticks and the task.
    host.destroy(host.modules.getValue("MicForegroundService"))
    assertEquals(listOf(0, none), listOf(ticksAfter(30_000), tasks()))
  }

  @Test fun captureRunsFromAcceptedDialogUntilStopped() {
    // With no current activity, the picker reports inactive at once. The cancelled dialog then
    // reports inactive again and starts no service.
    screen("presentBroadcastPicker")
    answerPicker(RESULT_CANCELED)
    assertEquals(listOf(listOf(false, false), null), listOf(states(), shadowOf(app).nextStartedService))
    host.events.clear()
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    answerPicker(RESULT_OK)
    assertEquals(listOf(listOf(true), true, listOf("ScreenBroadcastKeepAlive")), listOf(states(), screen("isBroadcasting"), tasks()))
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or FOREGROUND_SERVICE_TYPE_MICROPHONE,
      host.services.values.single().get().foregroundServiceType)
    ShadowProjection.drawFrame(0xffff0000.toInt())
    host.pump()
    val frame = host.events.single { it.first == "onScreenFrame" }.second
    // 320x470 is Robolectric's default screen size in pixels, and the frame keeps it uncropped.
    assertEquals("320x470 /9j/", "${frame["width"]}x${frame["height"]} ${(frame["base64"] as String).take(4)}")
    screen("presentBroadcastPicker")
    // While broadcasting, the picker starts no dialog and reports active again.
    assertEquals(listOf(listOf(true, true), null), listOf(states(), shadowOf(activity).nextStartedActivityForResult))
    screen("stopBroadcast")
    assertEquals(listOf(listOf(true, true, false), false, none), listOf(states(), screen("isBroadcasting"), tasks()))
  }

  @Test fun destroyedModuleStopsCaptureAndKeepsNewestListener() {
    val older = host.modules.getValue("ScreenBroadcast")
    // The newer instance replaces the older one under the same name in the host's modules.
    val newest = host.create(ScreenBroadcastModule::class.java.name)
    answerPicker(RESULT_OK)
    host.destroy(older)
    // Destroying the older module still stops capture and its task, but the newest module's
    // listener stays set.
    assertEquals(listOf(listOf(true, false), none, true), listOf(states(), tasks(), ScreenCaptureService.listener != null))
    host.destroy(newest)
    assertNull(ScreenCaptureService.listener)
  }
}
