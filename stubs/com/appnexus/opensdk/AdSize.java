// Stand-in for the AppNexus (Xandr) SDK's ad size, which no registry serves: a width and a height
// in dp; equal sizes are equal, so equal size lists hash the same.
package com.appnexus.opensdk;

public final class AdSize {
  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override public boolean equals(Object other) {
    return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
  }

  @Override public int hashCode() { return 31 * width + height; }

  @Override public String toString() { return width + "x" + height; }
}
