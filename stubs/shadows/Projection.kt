// Stand-ins for what Robolectric lacks: a MediaProjection for an accepted capture dialog, and the screen.
package shadows

import android.app.Activity
import android.content.*
import android.hardware.display.*
import android.media.projection.*
import android.os.Handler
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow

@Implements(MediaProjectionManager::class)
class ShadowProjectionManager {
  /**
   * Any intent works with RESULT_OK, whereas Android needs the capture dialog's own result intent.
   */
  @Implementation fun getMediaProjection(resultCode: Int, data: Intent) =
    if (resultCode == Activity.RESULT_OK) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ShadowProjection {
  private val callbacks = mutableListOf<MediaProjection.Callback>()

  @Implementation fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) { callbacks += callback }
  /**
   * Runs onStop at once rather than posting it to the callback's handler.
   */
  @Implementation fun stop() = callbacks.forEach { it.onStop() }
  @Implementation fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
    callback: VirtualDisplay.Callback?, handler: Handler?) = (RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE)
    as DisplayManager).createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler).also { display = it }

  companion object {
    private var display: VirtualDisplay? = null

    // The screen: draws a frame of [color] on the newest virtual display.
    fun drawFrame(color: Int) = display!!.surface.run { unlockCanvasAndPost(lockHardwareCanvas().apply { drawColor(color) }) }
  }
}
