/*
 * Registers the module and the banner view manager with React Native. Constructing the package
 * turns on Open Measurement and background threading in the AppNexus SDK. The module is built only
 * when requested, and SDK initialization runs when view managers are created.
 */
package com.lantalia.rn.appnexus

import com.appnexus.opensdk.SDKSettings
import com.facebook.common.logging.FLog
import com.facebook.react.LazyReactPackage
import com.facebook.react.bridge.ModuleSpec
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class DRNAppNexusPackage : LazyReactPackage() {

    init {
        SDKSettings.setOMEnabled(true)
        SDKSettings.enableBackgroundThreading(true)
    }

    override fun getNativeModules(reactContext: ReactApplicationContext): List<ModuleSpec> {
        return mutableListOf(
            ModuleSpec.nativeModuleSpec(DRNAppNexusModule::class.java) {
                DRNAppNexusModule(reactContext)
            }
        )
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this)
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        // Runs each time view managers are created, using the React context; the callback only
        // logs completion.
        SDKSettings.init(reactContext) {
            FLog.d("Xandr", "Xandr SDK initialized")
        }
        return mutableListOf(
            DRNAppNexusBannerManager(reactContext)
        )
    }
}
