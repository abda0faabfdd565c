// Stand-in for the JW Player SDK's ad client kinds (no registry serves the SDK).
package com.longtailvideo.jwplayer.media.ads;

public enum AdSource { VAST, FW, IMA }
