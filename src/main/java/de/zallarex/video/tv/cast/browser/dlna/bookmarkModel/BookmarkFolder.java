/*
 * Keeps an ordered, serializable list of bookmarks that the list screen shows directly.
 */
package de.zallarex.video.tv.cast.browser.dlna.bookmarkModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks of a folder, in the order they were added.
 */
public class BookmarkFolder implements Serializable {

    public final List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    /**
     * Appends at the end; duplicates are kept.
     */
    public void addBookmark(Bookmark bookmark) {
        bookmarks.add(bookmark);
    }
}
