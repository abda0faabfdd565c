// Stand-in for the JW Player SDK's complete event (no registry serves the SDK).
package com.longtailvideo.jwplayer.events;

public class CompleteEvent {}
