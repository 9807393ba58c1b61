/*
 * Media entry holding a fallback thumbnail URL and content list.
 */
package com.bramedor.tvwrapper.recommendations.model;

import java.util.List;

public class hayuMedia {
    public String defaultThumbnailUrl;
    public List<hayuMediaContent> content;
}
