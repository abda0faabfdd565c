/*
 * Supplies React Native with the headless JS task to run for an incoming intent, passing the
 * intent's converted notification data as the task arguments.
 */
package com.lantalia.rn.push

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class DRNPushHeadlessService : HeadlessJsTaskService() {
    companion object {
        private const val TASK_KEY: String = "DRNPushHeadlessTask"
        /**
         * Task timeout in milliseconds, which is 60 seconds.
         */
        private const val TIMEOUT_DEFAULT = 60000L
    }
    override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig? {
      // If the intent yields no map, null is returned and no task starts.
      return intent.notificationToWritableMap()?.let {
          // The final true lets the task also run while the app is in the foreground.
          HeadlessJsTaskConfig(TASK_KEY, it, TIMEOUT_DEFAULT,true)
      }
    }
}
