/*
 * Registers the account native module and the Gigya web view manager with React Native. The
 * constructor hands the Application to Gigya before the package creates the module that later
 * calls Gigya.getInstance.
 */
package com.lantalia.rn.account

import android.app.Application

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.gigya.android.sdk.Gigya
import com.lantalia.rn.account.web.bridge.GigyaWebViewManager

import java.util.ArrayList

class DRNAccountPackage(application: Application) : ReactPackage {

  init {
    Gigya.setApplication(application)
  }

  /**
   * Supplies exactly one view manager, GigyaWebViewManager.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext) = ArrayList<ViewManager<*, *>>(listOf(GigyaWebViewManager(reactContext)))

  override fun createNativeModules(reactContext: ReactApplicationContext) = mutableListOf<NativeModule>(
      DRNAccountModule(reactContext)
  )
}
