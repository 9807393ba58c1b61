// Stand-in for the Conviva SDK's ContentMetadata (not served by any registry here).
package com.conviva.api;

import java.util.Map;

/** What a session is about; every member may be null. */
public class ContentMetadata {
    public String assetName;
    public String viewerId;
    public String applicationName;
    public String streamUrl;
    public Map<String, String> custom;

    @Override
    public String toString() {
        return "assetName=" + assetName + " viewerId=" + viewerId + " applicationName="
                + applicationName + " streamUrl=" + streamUrl + " custom=" + custom;
    }
}
