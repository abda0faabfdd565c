// Stand-in for the AppNexus (Xandr) SDK's ad view, which no registry serves: a frame holding the ad's
// web view as its first child, with the placement it asks for and, with Open Measurement on, the
// views that measurement treats as friendly obstructions rather than as hiding the ad.
package com.appnexus.opensdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public abstract class AdView extends FrameLayout {
  private String placementID;
  private final ArrayList<View> friendlyObstructions = new ArrayList<>();

  AdView(Context context) {
    super(context);
  }

  public String getPlacementID() { return placementID; }

  public void setPlacementID(String placementID) { this.placementID = placementID; }

  public void addFriendlyObstruction(View view) {
    if (SDKSettings.omEnabled && view != null && !friendlyObstructions.contains(view)) friendlyObstructions.add(view);
  }

  public void removeFriendlyObstruction(View view) { friendlyObstructions.remove(view); }

  public List<View> getFriendlyObstructionList() { return new ArrayList<>(friendlyObstructions); }
}
