// Stand-in for the AppNexus (Xandr) SDK's ad listener, which no registry serves: the callbacks an ad
// view reports its requests through (the banner stand-in calls the loaded, lazy-loaded and failed ones).
package com.appnexus.opensdk;

public interface AdListener {
  void onAdLoaded(AdView adView);

  void onAdLoaded(NativeAdResponse nativeAdResponse);

  void onAdRequestFailed(AdView adView, ResultCode resultCode);

  void onLazyAdLoaded(AdView adView);

  void onAdExpanded(AdView adView);

  void onAdCollapsed(AdView adView);

  void onAdClicked(AdView adView);

  void onAdClicked(AdView adView, String clickUrl);
}
