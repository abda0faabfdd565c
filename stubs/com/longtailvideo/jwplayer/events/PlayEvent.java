// Stand-in for the JW Player SDK's play event (no registry serves the SDK).
package com.longtailvideo.jwplayer.events;

public class PlayEvent {}
