/*
 * Saves and loads the whole bookmark tree by Java serialization of the manager object, which
 * carries its root folder and through it every Bookmark. Loading returns a new object read from
 * the file. Saving overwrites the file with the current state.
 */
package de.zallarex.video.tv.cast.browser.dlna.bookmarkModel;

import android.util.Log;

import de.zallarex.video.tv.cast.browser.dlna.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps the bookmarks across starts in the file "bookmarks" of the app. The file is found through
 * MainActivity.context, so that must be set first.
 */
public class BookmarksManager implements Serializable {

    public BookmarkFolder root = new BookmarkFolder();

    private static File bookmarksFile() {
        return new File(MainActivity.context.getFilesDir(), "bookmarks");
    }

    /**
     * Returns the saved manager, or null when none was saved or the file can't be read.
     */
    public static BookmarksManager loadBookmarksManager() {
        File file = bookmarksFile();
        // A missing file gives null, the same as an unreadable one, so callers can't tell a first
        // start from a damaged file.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (BookmarksManager) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e("BookmarksManager", "Bookmarks can't be read: " + e);
            return null;
        }
    }

    public void saveBookmarksManager() {
        // A failed save is only logged; the bookmark stays in memory but the file keeps its older
        // contents for the next load.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bookmarksFile()))) {
            out.writeObject(this);
        } catch (IOException e) {
            Log.e("BookmarksManager", "Bookmarks can't be saved: " + e);
        }
    }
}
