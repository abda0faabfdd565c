// Stand-in for the JW Player SDK's ad break (no registry serves the SDK): an ad tag and its offset.
package com.longtailvideo.jwplayer.media.ads;

public class AdBreak {
  private String tag;
  private String offset;

  public String getTag() { return tag; }
  public String getOffset() { return offset; }

  public static class Builder {
    private final AdBreak adBreak = new AdBreak();

    public Builder tag(String tag) { adBreak.tag = tag; return this; }
    public Builder offset(String offset) { adBreak.offset = offset; return this; }
    public AdBreak build() { return adBreak; }
  }
}
