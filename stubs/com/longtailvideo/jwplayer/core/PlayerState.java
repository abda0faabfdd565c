// Stand-in for the JW Player SDK's player state (no registry serves the SDK).
package com.longtailvideo.jwplayer.core;

public enum PlayerState { IDLE, PLAYING, PAUSED, COMPLETE }
