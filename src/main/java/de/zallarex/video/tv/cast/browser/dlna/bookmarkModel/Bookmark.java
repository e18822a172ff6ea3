/*
 * Holds one saved page as a fixed URL-and-title pair that is written out with the bookmarks file.
 */
package de.zallarex.video.tv.cast.browser.dlna.bookmarkModel;

import java.io.Serializable;

/**
 * A saved web page: its URL and title.
 */
public class Bookmark implements Serializable {

    public final String url;
    public final String title;

    public Bookmark(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
