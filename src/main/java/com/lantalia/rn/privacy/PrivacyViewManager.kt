/*
 * Creates PrivacyContainerView instances for React and passes the config prop to them, which
 * starts the consent flow. When the view that serves as the shared modal parent is dropped, that
 * reference is cleared.
 */
package com.lantalia.rn.privacy

import android.widget.FrameLayout
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class PrivacyViewManager : SimpleViewManager<FrameLayout>() {

    companion object {
        const val REACT_CLASS = "PrivacyViewManager"
        const val TAG = "PrivacyModule"
    }

    override fun getName() = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
        return PrivacyContainerView(reactContext)
    }

    @ReactProp(name = "config")
    fun setConfig(view: PrivacyContainerView, input: ReadableMap) {
        view.setConfig(input)
    }

    override fun onDropViewInstance(view: FrameLayout) {
        super.onDropViewInstance(view)
        // An identity check: only the view currently held is cleared, so dropping an older view
        // leaves a newer one in place.
        if (PrivacyContainerView.privacyManagerParent === view) PrivacyContainerView.privacyManagerParent = null
    }
}
