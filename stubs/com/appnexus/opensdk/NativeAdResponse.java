// Stand-in for the AppNexus (Xandr) SDK's native ad response, which no registry serves: the listener
// names it; banners never produce one.
package com.appnexus.opensdk;

public interface NativeAdResponse {
}
