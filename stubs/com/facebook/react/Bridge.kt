// Stand-in for React Native's bridge, which needs a device: called members only.
package com.facebook.react.bridge

import android.content.*
import android.os.*

class ReactContext(base: Context) : ContextWrapper(base)

object UiThreadUtil {
  // Posts, as React Native does even on the main thread.
  fun runOnUiThread(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)
}

object Arguments {
  /**
   * A plain map, not React Native's WritableMap.
   */
  fun createMap() = mutableMapOf<String, Any?>()
}
