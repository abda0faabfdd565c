/*
 * Registers the advertisement-ID native module with React Native; each createNativeModules call
 * builds one module bound to the given context, and no view managers are supplied.
 */
package com.lantalia.rn.advertisement.id

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DRNAdvertisementIdPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
            mutableListOf(DRNAdvertisementIdModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
            mutableListOf()
}
