package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener {

    public static EditText urlEditText;
    protected Handler handlerForJavascriptInterface;
    private String moviePlaying, currentVideoTitle, detectedVideoUrl, parserUrl, homePageUrl,
            movieUrlToPlay, currentUrl, lastVisitedUrl;
    private ArrayList<String> urlHistory, iframeUrls, adUrlList;
    private TextView statusText;
    private RelativeLayout castControlsLayout;
    private SharedPreferences.Editor prefsEditor;

    boolean adFilterOptionC, adCount;
    boolean flagC = false;

    private final int fixedValue;

    public class MyJavaScriptInterface {

        private Context context;

        public MyJavaScriptInterface(Context ctx) {
            context = ctx;
        }

        @JavascriptInterface
        public void videoSrc(String videoSrc) {
            // Blob URLs point to in-page objects that cannot be fetched from outside the page, so
            // they and empty sources are ignored.
            if (!videoSrc.startsWith("blob:") && !videoSrc.equals("")) {
                detectVideoInVideoTag(videoSrc, "", false);
            }
        }

        @JavascriptInterface
        public void parseHTML(final String currentPageUrl, final String htmlPageContext) {
            // JavaScript interface calls do not arrive on the UI thread, so parsing runs on a new
            // thread and every view change is posted through handlerForJavascriptInterface.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // When adCount is true the whole parse is skipped and nothing is posted.
                    if (!adCount) {
                        homePageUrl = null;
                        // Chrome's internal error page URL is never kept, so homePageUrl stays
                        // null for it.
                        if (currentPageUrl != null && !currentPageUrl.startsWith("data:text/html,chromewebdata")) {
                            homePageUrl = currentPageUrl;
                        }
                        currentVideoTitle = htmlPageContext;
                        Document document = null;
                        String parsedUrlBaseString = "";
                        ArrayList<String> currentIframeUrls = new ArrayList<String>();
                        if (!TextUtils.isEmpty(currentVideoTitle)) {
                            document = Jsoup.parse(currentVideoTitle);
                            Elements embedVideoTags;
                            String embedVideoTagSrcString;
                            // Replaced on each parse, so it holds only the current page's video
                            // sources, first found first.
                            urlHistory = new ArrayList<String>();

                            Elements embed = document.select("iframe");
                            for (Element link : embed) {
                                String linkUrl = link.attr("src");
                                // A src starting with "/" is skipped, which drops both relative
                                // and protocol-relative iframe URLs.
                                if (linkUrl != null && !linkUrl.startsWith("/") && !linkUrl.startsWith("javascript:")
                                        && !linkUrl.contains("about:blank") && !linkUrl.contains("disqus")
                                        && (linkUrl.contains("/embed") || linkUrl.contains("/video/") || linkUrl.contains("/stream/")
                                        || linkUrl.contains("/player/") || linkUrl.contains("/services/viewer")
                                        || (linkUrl.contains("media.mtvnservices.com")))) {
                                    linkUrl = linkUrl.replace("youtube.com/embed/", "youtube.com/watch?v=");
                                    if (!currentIframeUrls.contains(linkUrl)) {
                                        currentIframeUrls.add(linkUrl);
                                    }
                                }
                            }
                            // The shared field is swapped for a fresh list as a whole.
                            iframeUrls = currentIframeUrls;

                            embedVideoTags = document.select("video");
                            for (Element embedVideoTag : embedVideoTags) {
                                embedVideoTagSrcString = embedVideoTag.attr("src");
                                // A video tag with an empty src falls back to its source children.
                                if (TextUtils.isEmpty(embedVideoTagSrcString)) {
                                    // once one source is supported, the following sources are collected too
                                    boolean supported = false;
                                    Elements embedVideoTagSources = embedVideoTags.select("source");
                                    for (Element embedVideoTagSource : embedVideoTagSources) {
                                        embedVideoTagSrcString = embedVideoTagSource.attr("src");
                                        if (embedVideoTagSrcString != null) {
                                            String embedVideoTagSrcType = embedVideoTagSource.attr("type").toLowerCase();
                                            if (embedVideoTagSrcString.startsWith("//")) {
                                                embedVideoTagSrcString = embedVideoTagSrcString.replace("//", "http://");
                                            }
                                            // A false result counts as a supported format.
                                            if (!detectUnsupportedVideoFormats(embedVideoTagSrcString, embedVideoTagSrcType, false)) {
                                                supported = true;
                                            }
                                            if (supported && !urlHistory.contains(embedVideoTagSrcString)) {
                                                urlHistory.add(embedVideoTagSrcString);
                                            }
                                        }
                                    }
                                } else {
                                    String embedVideoTagSrcType = embedVideoTag.attr("type").toLowerCase();
                                    if (embedVideoTagSrcString.startsWith("//")) {
                                        embedVideoTagSrcString = embedVideoTagSrcString.replace("//", "http://");
                                    }
                                    if (!detectUnsupportedVideoFormats(embedVideoTagSrcString, embedVideoTagSrcType, false)
                                            && !urlHistory.contains(embedVideoTagSrcString)) {
                                        urlHistory.add(embedVideoTagSrcString);
                                    }
                                }
                            }
                            // Only the first collected source becomes parserUrl; the rest stay in
                            // urlHistory.
                            if(urlHistory != null && urlHistory.size() > 0){
                                if(urlHistory.get(0) != null && !urlHistory.get(0).startsWith("blob:") && !urlHistory.get(0).equals("")){
                                    // relative video sources get the scheme, host and port of the current page
                                    if(!urlHistory.get(0).startsWith("http:") && !urlHistory.get(0).startsWith("https:")){
                                        try {
                                            URL urlToParse = new URL(currentUrl);
                                            parsedUrlBaseString = urlToParse.getProtocol() + "://" + urlToParse.getHost() + (urlToParse.getPort() == -1 ? "" : ":" + urlToParse.getPort());
                                        } catch (Exception e) {
                                        }
                                    }
                                    parserUrl = parsedUrlBaseString + urlHistory.get(0);
                                }
                            }
                        }

                        handlerForJavascriptInterface.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cast controls are shown only when at least one matching
                                // iframe was found.
                                if (iframeUrls != null && iframeUrls.size() > 0 && castControlsLayout != null) {
                                    castControlsLayout.setVisibility(View.VISIBLE);
                                } else {
                                    castControlsLayout.setVisibility(View.GONE);
                                }
                                // When both URLs are on youtube.com but differ, the page's own URL
                                // wins. It becomes the current URL, is saved under
                                // "homepageUrlLastVisited" and is shown in the address bar.
                                if(homePageUrl != null && currentUrl != null && !homePageUrl.equals(currentUrl)
                                        && currentUrl.contains("youtube.com") && homePageUrl.contains("youtube.com")){
                                    currentUrl = homePageUrl;
                                    lastVisitedUrl = homePageUrl;
                                    prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
                                    // commit() writes synchronously, so the value is stored before
                                    // the bar is updated.
                                    prefsEditor.commit();
                                    if(urlEditText != null){
                                        urlEditText.setText(homePageUrl);
                                    }
                                }
                                // A URL from a video tag takes priority over the parsed page
                                // source. Either one is skipped if it is in adUrlList or equals
                                // the movie already playing or queued.
                                if (!TextUtils.isEmpty(detectedVideoUrl) && adUrlList != null && !adUrlList.contains(detectedVideoUrl)
                                        && !detectedVideoUrl.equals(moviePlaying) && !detectedVideoUrl.equals(movieUrlToPlay)) {
                                    supportedVideoFound(detectedVideoUrl, true);
                                } else {
                                    // The "no video link" status appears only when neither source
                                    // produced a URL.
                                    if (TextUtils.isEmpty(parserUrl) && TextUtils.isEmpty(detectedVideoUrl)) {
                                        statusText.setText(getResources().getString(R.string.browser_no_videolink_found));
                                    }
                                    if (!TextUtils.isEmpty(parserUrl) && adUrlList != null && !adUrlList.contains(parserUrl)
                                            && !parserUrl.equals(moviePlaying) && !parserUrl.equals(movieUrlToPlay) && TextUtils.isEmpty(detectedVideoUrl)) {
                                        supportedVideoFound(parserUrl, false);
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }



    /**
     * Background loop that publishes a "start"/"stop" pair roughly every five seconds while
     * running is set.
     */
    class HeartbeatTask extends AsyncTask<String, String, String> {

        boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        @Override
        protected String doInBackground(String... arg0) {

            // Each cycle publishes "start", sleeps 5000 ms, then publishes "stop", and the next
            // "start" follows at once.
            while (running == true) {
                publishProgress("start");
                try {
                    // An interrupted sleep is swallowed, and the loop then checks running again.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                publishProgress("stop");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("start")) {

            } else if (values[0].equalsIgnoreCase("stop")) {
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }
    }
}
