/*
 * Hands each push message to JavaScript whenever the base builder asks for its content intent,
 * then returns the base builder's intent unchanged. If the app is in the foreground, the message
 * map is emitted as a device event on the React context. Otherwise a headless JS service is
 * started with it and a wake lock is held. Cast failures and refused service starts are only
 * logged, so notification building still goes on.
 */
package com.lantalia.rn.push

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.facebook.common.logging.FLog
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.welvelin.dpns.client.android.BasicPushNotificationBuilder
import com.welvelin.dpns.client.android.DPNSMessage

class DRNPushNotificationBuilder : BasicPushNotificationBuilder() {

    companion object {
        private val TAG: String = DRNPushNotificationBuilder::class.java.simpleName
    }


    /**
     * Delivery to JS happens on every call and has no effect on the returned intent.
     */
    override fun getContentIntent(context: Context, message: DPNSMessage): PendingIntent? {
        sendNotificationToJS(context, message)
        return super.getContentIntent(context, message)
    }

    private fun sendNotificationToJS(context: Context, message: DPNSMessage) {
        val formattedMessage = message.toWritableMap()

        if (isAppInForeground(context)) { // If so, emit the event to JS with the notification as extra data
            try {
                val reactContext =
                        if (context is ReactApplication) {
                            context.reactNativeHost.reactInstanceManager.currentReactContext as ReactContext
                        } else {
                            context as ReactContext
                        }
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(DRNPushModule.EVENT_MESSAGE_RECEIVED, formattedMessage)
            } catch (e: ClassCastException) { // Context does not have JS listeners.
                FLog.e(TAG, "Cannot convert context to ReactContext", e)
            }
        } else { // If the app is in background, start a JS Headless task to handle the event
            // On newer Android versions startService throws IllegalStateException when a
            // background start is not allowed; that case is logged below instead of crashing.
            try {
                val data = putMessageExtras(Intent(context, DRNPushHeadlessService::class.java), message)
                // startService returns null when no matching service is found, so the wake lock is
                // taken only once the headless service has actually started.
                if (context.startService(data) != null) {
                    HeadlessJsTaskService.acquireWakeLockNow(context)
                }
            } catch (e: IllegalStateException) {
                FLog.e(TAG, "Background messages only work if the message priority is set to 'high'", e)
            }
        }
    }

    /**
     * True only when a running process with this package name has foreground importance; a
     * ReactContext must also be RESUMED, while any other context counts as foreground. A missing
     * ActivityManager or process list, or no matching process, gives false.
     */
    private fun isAppInForeground(context: Context): Boolean {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)?.runningAppProcesses?.let { list ->
            val packageName = context.packageName
            list.forEach { process ->
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName == packageName) {
                    return try {
                        val reactContext = (context as ReactContext)
                        reactContext.lifecycleState == LifecycleState.RESUMED
                    } catch (e: ClassCastException) {
                        true
                    }
                }
            }
        }

        return false
    }
}
