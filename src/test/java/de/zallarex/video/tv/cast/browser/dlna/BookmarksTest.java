/*
 * Walks through the bookmarks screen as a user would. It opens the screen from the browser menu
 * and checks the default entries. It adds the current page, starts again to see that the bookmark
 * was saved, and opens a bookmark back in the browser.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    /** Opens the bookmarks from the browser's menu, as the user does. */
    private BookmarksActivity open(MainActivity browser) {
        // Clearing first makes getNextStartedActivity return the intent that the menu tap starts,
        // with the page's URL and title as extras.
        shadowOf(browser).clearNextStartedActivities();
        Phone.tapMenu(browser, R.id.browser_open_bookmarks);
        return Robolectric.buildActivity(BookmarksActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
    }

    private String row(ListView list, int position, int text) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(text)).getText().toString();
    }

    @Test
    public void listsAddsAndOpensBookmarks() {
        MainActivity browser = Phone.start(null);
        MainActivity.urlEditText.setText("https://videos.example/");
        browser.handleLoadUrl(false, false);
        // Feeding a title to the chrome client gives the page the title that the new bookmark
        // should carry.
        shadowOf(Phone.webView(browser)).getWebChromeClient().onReceivedTitle(Phone.webView(browser), "Videos");
        BookmarksActivity bookmarks = open(browser);
        ListView list = (ListView) bookmarks.findViewById(R.id.bookmarksList);
        // Two default bookmarks are expected before anything is added.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Youtube", row(list, 0, android.R.id.text1));
        assertEquals("http://www.youtube.com", row(list, 0, android.R.id.text2));

        bookmarks.findViewById(R.id.addBookmarkButton).performClick();
        // The new row is at index 2 because adds go to the end.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Videos", row(list, 2, android.R.id.text1));

        // After reset and a new start, the third row still holds the added URL, which shows it was
        // read back from the saved file.
        Phone.reset();
        browser = Phone.start(null);
        bookmarks = open(browser);
        list = (ListView) bookmarks.findViewById(R.id.bookmarksList);
        assertEquals("https://videos.example/", row(list, 2, android.R.id.text2));

        // Tapping position 1 starts MainActivity; delivering that intent by hand makes the browser
        // load the second bookmark's URL.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        browser.onNewIntent(open);
        assertEquals("http://www.vevo.com", Phone.lastLoadedUrl(browser));
    }
}
