/*
 * Serializable playlist holding its list of playlist item entries.
 */
package com.bramedor.tvwrapper.recommendations.model;

import java.io.Serializable;
import java.util.List;

public class hayuPlaylist implements Serializable {
    public List<hayuPlaylistItem> entries;
}
