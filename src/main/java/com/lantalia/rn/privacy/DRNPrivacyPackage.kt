/*
 * Registers the privacy native module and the privacy view manager with React Native; each call
 * creates fresh instances for the given context.
 */
package com.lantalia.rn.privacy

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DRNPrivacyPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(
            DRNPrivacyModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf(
            PrivacyViewManager()
        )
    }
}
