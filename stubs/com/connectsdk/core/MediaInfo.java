/*
 * Stand-in for the Connect SDK (DLNA discovery and control), which no registry here serves: only
 * the members the app calls. See com.connectsdk.service.DLNAService for the stand-in TV.
 */
package com.connectsdk.core;

public class MediaInfo {
    private final String url;
    private String title;

    /**
     * mimeType and description are dropped here, as setDescription, setIcon and setSubtitleInfo
     * drop theirs; the Connect SDK's MediaInfo keeps them.
     */
    public MediaInfo(String url, String mimeType, String title, String description) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String url, String mimeType) {
            mediaInfo = new MediaInfo(url, mimeType, null, null);
        }

        public Builder setTitle(String title) {
            mediaInfo.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setIcon(String iconUrl) {
            return this;
        }

        public Builder setSubtitleInfo(Object subtitleInfo) {
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
