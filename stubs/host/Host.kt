// Stand-in for the React Native app, which needs a device: runs the modules of expo-module.config.json.
package host

import android.app.*
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.*
import org.json.JSONObject
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

@Suppress("UNCHECKED_CAST")
class Host {
  private val app = RuntimeEnvironment.getApplication()
  private var starts = 0
  val services = mutableMapOf<String, ServiceController<Service>>()
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val appContext = AppContext(ReactContext(app)) { name, body -> events += name to body }
  val modules = mutableMapOf<String, ModuleDefinitionData>()

  init {
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) create(names.getString(i))
  }

  fun create(className: String) = (Class.forName(className).getDeclaredConstructor().newInstance() as Module).run {
    appContext = this@Host.appContext
    definition().also { modules[it.name] = it; it.onCreate(); pump() }
  }

  fun call(module: String, function: String, vararg args: Any?) =
    modules.getValue(module).functions.getValue(function)(args.toList()).also { pump() }

  fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    modules.values.forEach { it.onActivityResult(appContext.currentActivity!!, OnActivityResultPayload(requestCode, resultCode, data)) }
    pump()
  }

  fun destroy(module: ModuleDefinitionData) {
    modules.remove(module.name, module)
    module.onDestroy()
    pump()
  }

  // Runs the main thread's due work, the services started and stopped, then what they posted.
  fun pump() {
    val mainLooper = shadowOf(Looper.getMainLooper()).apply { idle() }
    // Android starts services itself, but here they are created and started only when pump runs.
    for (intent in shadowOf(app).allStartedServices.drop(starts)) {
      val name = intent.component!!.className
      services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        .withIntent(intent).startCommand(0, ++starts)
    }
    generateSequence { shadowOf(app).nextStoppedService?.component?.className }.forEach { services.remove(it)?.destroy() }
    mainLooper.idle()
  }
}
