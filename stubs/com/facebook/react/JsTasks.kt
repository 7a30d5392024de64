// Stand-in for React Native's headless JS tasks: keeps each until it is finished.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext

/**
 * Ignores data, timeout and isAllowedInForeground, which React Native's tasks honour.
 */
class HeadlessJsTaskConfig(val taskKey: String, data: Map<String, Any?>, timeout: Long, isAllowedInForeground: Boolean)

class HeadlessJsTaskContext {
  private var lastTaskId = 0
  val activeTasks = mutableMapOf<Int, String>()

  fun startTask(config: HeadlessJsTaskConfig) = (++lastTaskId).also { activeTasks[it] = config.taskKey }
  fun finishTask(taskId: Int) = activeTasks.remove(taskId)

  companion object {
    private val instances = mutableMapOf<ReactContext, HeadlessJsTaskContext>()
    fun getInstance(context: ReactContext) = instances.getOrPut(context, ::HeadlessJsTaskContext)
  }
}
