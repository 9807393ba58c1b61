/*
 * Serializable playlist entry: id, titles, description, season and episode numbers, timecode,
 * bookmark update value and media list.
 */
package com.bramedor.tvwrapper.recommendations.model;

import java.io.Serializable;
import java.util.List;

public class hayuPlaylistItem implements Serializable {
    public String id;
    public String title;
    public String description;
    public String secondaryTitle;
    public long timecode;
    public int tvSeasonNumber;
    public int tvSeasonEpisodeNumber;
    public List<hayuMedia> media;
    public long bookmarkUpdated;
    public String longTitle;
}
