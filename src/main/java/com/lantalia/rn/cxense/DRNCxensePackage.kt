/*
 * Registers DRNCxenseModule as this package's only native module and provides an empty list of
 * view managers.
 */
package com.lantalia.rn.cxense

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DRNCxensePackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> = arrayListOf()

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(DRNCxenseModule(reactContext))
  }
}
