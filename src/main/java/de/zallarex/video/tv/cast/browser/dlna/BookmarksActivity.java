/*
 * Shows the bookmark list held by the shared BookmarksManager and lets the user add the browser's
 * current page or open a saved one. The list adapter reads the manager's root list directly. An
 * added bookmark is saved to the file and then shown by notifying the adapter. Opening a bookmark
 * sends a VIEW intent back to MainActivity and closes this screen. bookmarksMgr must be set before
 * onCreate runs, since the adapter is built from it.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.dlna.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.dlna.bookmarkModel.BookmarksManager;

/**
 * Lists the saved bookmarks. A tap opens one in the browser; the add button saves the page the
 * browser shows, whose URL and title come with the intent.
 */
public class BookmarksActivity extends Activity {

    /** Set up by MainActivity on its start and shared with it. */
    public static BookmarksManager bookmarksMgr;

    private String currentWebpageUrl;
    private String currentWebpageTitle;
    private ArrayAdapter<Bookmark> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        // Both extras may be absent, which leaves the fields null; the add button then does
        // nothing.
        currentWebpageUrl = getIntent().getStringExtra("currentWebpageUrl");
        currentWebpageTitle = getIntent().getStringExtra("currentWebpageTitle");

        // The adapter wraps the manager's list itself, so adding to root.bookmarks and then
        // calling notifyDataSetChanged is enough to show a new row.
        adapter = new ArrayAdapter<Bookmark>(this, android.R.layout.simple_list_item_2, android.R.id.text1, bookmarksMgr.root.bookmarks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the two-line row and fills text1 with toString;
                // both lines are then overwritten with the title and the URL.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).url);
                return row;
            }
        };
        ListView bookmarksList = (ListView) findViewById(R.id.bookmarksList);
        bookmarksList.setAdapter(adapter);
        bookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MainActivity loads the URL of a VIEW intent in handleIntent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adapter.getItem(position).url), BookmarksActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.addBookmarkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or missing URL adds nothing and writes no file.
                if (!TextUtils.isEmpty(currentWebpageUrl)) {
                    bookmarksMgr.root.addBookmark(new Bookmark(currentWebpageUrl, currentWebpageTitle));
                    // Each add rewrites the whole file before the list is refreshed.
                    bookmarksMgr.saveBookmarksManager();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
