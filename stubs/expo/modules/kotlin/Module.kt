// Stand-in for Expo's module API, which needs React Native on a device: called members only.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.*
import expo.modules.kotlin.functions.Queues

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null, val emit: (String, Map<String, Any?>) -> Unit)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)
}

/**
 * Ignores the queue; in Expo it picks the thread the function runs on.
 */
class FunctionComponent { fun runOnQueue(queue: Queues) = this }

class ModuleDefinitionData {
  var name = ""
  var onCreate = {}
  var onDestroy = {}
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) {}
  // Calls the lambda with JavaScript's values; JavaScript gets null for Unit.
  fun Function(name: String, body: Function<Any?>) = FunctionComponent().also {
    val invoke = body.javaClass.methods.single { it.name == "invoke" }.apply { isAccessible = true }
    functions[name] = { args -> invoke.invoke(body, *args.toTypedArray()).takeIf { it != Unit } }
  }
  /**
   * Runs at once and returns the value, where Expo resolves a JavaScript promise.
   */
  fun AsyncFunction(name: String, body: Function<Any?>) = Function(name, body)
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
