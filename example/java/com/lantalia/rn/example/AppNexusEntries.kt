package com.lantalia.rn.example

import android.view.ViewGroup
import com.appnexus.opensdk.AdSize
import com.appnexus.opensdk.BannerAdView
import com.appnexus.opensdk.utils.Settings
import com.lantalia.rn.appnexus.DRNAppNexusBannerView
import com.lantalia.rn.appnexus.DRNAppNexusModule

/**
 * Ad banners: the app's native code hands its own views to DRNAppNexusModule as friendly
 * obstructions by key, and may build a banner itself, which has no React tag until it is shown.
 */
fun ExampleHost.registerAppNexusEntries() {
  val module = { module("DRNAppNexusModule") as DRNAppNexusModule }
  var nativeBanner: DRNAppNexusBannerView? = null
  // [key, view tag]: the native view is the one shown under that tag.
  natives["appnexus.addFriendlyObstructionNative"] = { args -> module().addFriendlyObstructionNative(args.getString(0), view(args.getInt(1))) }
  natives["appnexus.removeFriendlyObstructionNative"] = { args -> module().removeFriendlyObstructionNative(args.getString(0)) }
  // [placement id, width, height]: built and loaded without a tag, so its events wait.
  natives["appnexus.nativeBanner"] = { args ->
    nativeBanner = DRNAppNexusBannerView(reactContext, reactContext).apply {
      placementID = args.getString(0)
      setAdSizes(arrayListOf(AdSize(args.getInt(1), args.getInt(2))))
      loadAd()
    }
    Unit
  }
  // [tag]: the native banner gets its tag and is shown.
  natives["appnexus.showNativeBanner"] = { args ->
    nativeBanner?.let { it.id = args.getInt(0); (root.parent as ViewGroup).addView(it) }
    Unit
  }
  // [tag]: what the ad SDK holds for the banner: debug mode, keywords, friendly obstructions (view ids), shown ad.
  natives["appnexus.sdkState"] = { args ->
    val banner = view(args.getInt(0)) as BannerAdView
    mapOf(
      "debug" to Settings.getSettings().debug_mode,
      "keywords" to banner.customKeywords.map { "${it.first}=${it.second}" },
      "obstructions" to banner.friendlyObstructionList.map { it.id },
      "ad" to (banner.getChildAt(0)?.javaClass?.simpleName ?: "none"),
    )
  }
}
