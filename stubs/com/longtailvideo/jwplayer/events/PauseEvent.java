// Stand-in for the JW Player SDK's pause event (no registry serves the SDK).
package com.longtailvideo.jwplayer.events;

public class PauseEvent {}
