// Stand-in for the AppNexus (Xandr) SDK's banner view, which no registry serves. The ad service is
// not rebuilt: a request needs a placement id and at least one size (else INVALID_REQUEST); a
// numeric placement id is filled with a plain page naming the placement, the first size and the
// keywords, shown in a WebView as the view's first child; any other placement id is not filled
// (UNABLE_TO_FILL). Results reach the listener on the main thread. With lazy load on and the web
// view inactive, the filled page is held and onLazyAdLoaded reported; loadLazyAd then shows it.
// Auto refresh is kept as a setting only: the stand-in never reloads by itself.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import com.appnexus.opensdk.utils.Settings;
import java.util.ArrayList;

public class BannerAdView extends AdView {
  private static final String TAG = "BannerAdView";

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private int autoRefreshInterval;
  private ArrayList<AdSize> adSizes = new ArrayList<>();
  private final ArrayList<Pair<String, String>> customKeywords = new ArrayList<>();
  private ANClickThroughAction clickThroughAction;
  private AdListener adListener;
  private AppEventListener appEventListener;
  private boolean lazyLoadEnabled;
  private boolean lazyWebviewInactive;
  private String lazyPage;

  public BannerAdView(Context context) {
    super(context);
  }

  public int getAutoRefreshInterval() { return autoRefreshInterval; }

  public void setAutoRefreshInterval(int period) { autoRefreshInterval = period; }

  public ArrayList<AdSize> getAdSizes() { return adSizes; }

  public void setAdSizes(ArrayList<AdSize> adSizes) { this.adSizes = adSizes == null ? new ArrayList<>() : adSizes; }

  public ArrayList<Pair<String, String>> getCustomKeywords() { return customKeywords; }

  public void addCustomKeywords(String key, String value) { customKeywords.add(new Pair<>(key, value)); }

  public void clearCustomKeywords() { customKeywords.clear(); }

  public void setClickThroughAction(ANClickThroughAction action) { clickThroughAction = action; }

  public AdListener getAdListener() { return adListener; }

  public void setAdListener(AdListener listener) { adListener = listener; }

  public void setAppEventListener(AppEventListener listener) { appEventListener = listener; }

  public boolean enableLazyLoad() {
    if (lazyLoadEnabled) return false;
    lazyLoadEnabled = true;
    lazyWebviewInactive = true;
    return true;
  }

  public boolean isLazyLoadEnabled() { return lazyLoadEnabled; }

  public boolean isLazyWebviewInactive() { return lazyWebviewInactive; }

  // The next filled request is held again until loadLazyAd.
  public void deactivateWebviewForNextCall() {
    if (lazyLoadEnabled) lazyWebviewInactive = true;
  }

  public boolean loadAd() {
    String placement = getPlacementID();
    ResultCode failure = null;
    if (placement == null || placement.isEmpty() || adSizes.isEmpty()) {
      failure = new ResultCode(ResultCode.INVALID_REQUEST, "Invalid request: a placement id and an ad size are needed");
    } else if (!placement.matches("[0-9]+")) {
      failure = new ResultCode(ResultCode.UNABLE_TO_FILL, "No ad for placement " + placement);
    }
    StringBuilder page = new StringBuilder("<html><head></head><body><div>Ad for placement ")
        .append(placement).append(' ').append(adSizes.isEmpty() ? "" : adSizes.get(0));
    for (Pair<String, String> keyword : customKeywords) page.append(' ').append(keyword.first).append('=').append(keyword.second);
    page.append("</div></body></html>");
    if (Settings.getSettings().debug_mode) Log.d(TAG, "Requesting placement " + placement + " sizes " + adSizes);
    ResultCode result = failure;
    mainHandler.post(() -> {
      if (result != null) {
        lazyPage = null;
        if (Settings.getSettings().debug_mode) Log.d(TAG, "Request failed: " + result.getMessage());
        if (adListener != null) adListener.onAdRequestFailed(this, result);
      } else if (lazyLoadEnabled && lazyWebviewInactive) {
        lazyPage = page.toString();
        if (adListener != null) adListener.onLazyAdLoaded(this);
      } else {
        show(page.toString());
      }
    });
    return result == null || result.getCode() != ResultCode.INVALID_REQUEST;
  }

  public boolean loadLazyAd() {
    if (!lazyLoadEnabled || lazyPage == null) return false;
    String page = lazyPage;
    lazyPage = null;
    lazyWebviewInactive = false;
    mainHandler.post(() -> show(page));
    return true;
  }

  private void show(String page) {
    WebView webView = new WebView(getContext());
    webView.getSettings().setJavaScriptEnabled(true);
    destroyWebView();
    addView(webView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    if (Settings.getSettings().debug_mode) Log.d(TAG, "Ad loaded for placement " + getPlacementID());
    if (adListener != null) adListener.onAdLoaded(this);
  }

  private void destroyWebView() {
    if (getChildAt(0) instanceof WebView) {
      WebView webView = (WebView) getChildAt(0);
      removeViewAt(0);
      webView.destroy();
    }
  }

  public void activityOnResume() {
    if (getChildAt(0) instanceof WebView) ((WebView) getChildAt(0)).onResume();
  }

  public void activityOnPause() {
    if (getChildAt(0) instanceof WebView) ((WebView) getChildAt(0)).onPause();
  }

  public void activityOnDestroy() {
    lazyPage = null;
    destroyWebView();
  }
}
