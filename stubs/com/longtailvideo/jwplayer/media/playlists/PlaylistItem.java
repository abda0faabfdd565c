// Stand-in for the JW Player SDK's playlist item (no registry serves the SDK).
package com.longtailvideo.jwplayer.media.playlists;

/**
 * Five fields only; the SDK's item also holds sources, tracks and ad schedules.
 */
public class PlaylistItem {
  private final String file;
  private String mediaId;
  private String title;
  private String description;
  private String image;

  public PlaylistItem(String file) { this.file = file; }

  public String getFile() { return file; }
  public String getMediaId() { return mediaId; }
  public void setMediaId(String mediaId) { this.mediaId = mediaId; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public String getImage() { return image; }
  public void setImage(String image) { this.image = image; }
}
