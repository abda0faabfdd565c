package com.lantalia.rn.jwplayer

import com.facebook.react.LazyReactPackage
import com.facebook.react.bridge.ModuleSpec
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class DRNJWPlayerPackage : LazyReactPackage() {
    /**
     * @param reactContext react application context that can be used to create modules
     * @return list of native modules to register with the newly created catalyst instance
     */
    override fun getNativeModules(reactContext: ReactApplicationContext): List<ModuleSpec> {
      return mutableListOf(
        ModuleSpec.nativeModuleSpec(DRNJWPlayerModule::class.java) {
          // Created lazily on first lookup, one instance per React context.
          DRNJWPlayerModule(reactContext)
        }
      );
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
      // Module info is obtained by reflection on this package rather than listed by hand.
      return getReactModuleInfoProviderViaReflection(this)
    }

    /**
     * @param reactContext react application context that can be used to create view managers.
     * @return list of view managers for the app.
     */
    public override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*,*>> {
      // The player view manager is registered alongside the module.
      return mutableListOf<ViewManager<*,*>>(
        DRNJWPlayerViewManager(reactContext)
      )
    }
  }
