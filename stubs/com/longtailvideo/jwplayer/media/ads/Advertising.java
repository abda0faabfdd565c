// Stand-in for the JW Player SDK's advertising configuration (no registry serves the SDK).
package com.longtailvideo.jwplayer.media.ads;

import java.util.List;

public class Advertising {
  private final AdSource client;
  private final List<AdBreak> schedule;

  public Advertising(AdSource client, List<AdBreak> schedule) {
    this.client = client;
    this.schedule = schedule;
  }

  public AdSource getClient() { return client; }
  public List<AdBreak> getSchedule() { return schedule; }
}
