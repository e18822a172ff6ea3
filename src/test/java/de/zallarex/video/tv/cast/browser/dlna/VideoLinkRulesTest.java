/*
 * Checks MainActivity's video-link rules: which URLs count as supported video formats, which
 * detected links are ignored or treated as repeats, and how playback times are formatted. Every
 * test starts a fresh browser under the Phone.Session rule and calls the activity's methods
 * directly, without loading pages.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLinkRulesTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    @Test
    public void videoExtensionsMatchBeforeAQueryOrTheEndOnly() throws Exception {
        MainActivity activity = Phone.start(null);
        // The extension matches regardless of case and must be followed by a query or the end of
        // the URL, so "CLIP.MP4?x=1" matches. The host-based link matches without any extension.
        for (String video : new String[]{"http://a.example/CLIP.MP4?x=1", "http://a.example/live/index.m3u8", "http://a.example/v.webm",
                "https://r1.googlevideo.com/videoplayback?id=1"}) {
            assertTrue(video, activity.detectSupportedVideoFormatsInString(video, null));
        }
        // Rejected: an extension followed by more path, a page, an embed path, a webm file under a
        // vp9 folder, a redirector host, and the empty string.
        for (String other : new String[]{"http://a.example/clip.mp4/part", "http://a.example/page.html", "https://www.youtube.com/embed/x.mp4",
                "http://a.example/vp9/clip.webm", "https://redirector.googlevideo.com/videoplayback?id=1", ""}) {
            assertFalse(other, activity.detectSupportedVideoFormatsInString(other, null));
        }
    }

    @Test
    public void rangeRequestsCdnLinksAndTheSameLinkAreNotDetectedAgain() throws Exception {
        MainActivity activity = Phone.start(null);
        TextView status = (TextView) activity.findViewById(R.id.movielink);
        String none = status.getText().toString();
        // A link carrying a Range parameter and a link with /cdn/ in its path are ignored, so the
        // status line keeps its no-video text.
        activity.supportedVideoFound("https://r1.googlevideo.com/videoplayback?id=1&Range=0-100", false);
        activity.supportedVideoFound("https://www.dailymotion.com/cdn/x.mp4", false);
        assertEquals(none, status.getText().toString());

        // The second link differs only in its query, so it counts as the same link. The status
        // line keeps the first one, and the multiple-links view stays hidden.
        activity.supportedVideoFound("https://a.example/v.mp4?token=1", false);
        activity.supportedVideoFound("https://a.example/v.mp4?token=2", false);
        assertEquals(activity.getString(R.string.browser_tap_here_to_cast) + " https://a.example/v.mp4?token=1", status.getText().toString());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.multiplemovielink).getVisibility());
    }

    @Test
    public void timesShowHoursFromAnHourOnly() throws Exception {
        MainActivity activity = Phone.start(null);
        // Milliseconds are truncated to whole seconds: 1999 gives 0:01 and 3599000 gives 59:59.
        // Hours appear from 3600000 on, as 1:00:00.
        assertEquals("0:01", activity.getFormattedTime(1999));
        assertEquals("59:59", activity.getFormattedTime(3599000));
        assertEquals("1:00:00", activity.getFormattedTime(3600000));
    }
}
