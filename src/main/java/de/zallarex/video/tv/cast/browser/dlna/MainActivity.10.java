package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener
{
    private static String iosUserAgent;
    private static String userAgentDailymotion;
    private static String userAgentDefault;
    static LayoutInflater layoutInflater;
    public static Context context;
    private int sdkVersion;
    private boolean filteringDisabled;
    private View overlayView;
    KeepAwakeService keepAwakeService;
    private boolean adBlockerEnabled;
    private boolean adBlockOverride;
    private String currentUrl;
    private boolean useDesktopUserAgent;
    boolean adFilterOptionA;
    boolean adBlockerPurchased;
    boolean adFilterOptionC;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;
    public Tracker mTracker;
    boolean flagC = false;
    private final int requestCode;
    int castPosition;
    int errorCount;
    boolean isLiveStream;
    String lastUrl;
    boolean adSnackbarShown;
    boolean snackbarShowing;
    public ArrayList<String> adsCounterArray;
    int adCounter;
    boolean adPopupShown;

    // Publishes "start" and "stop" alternately every five seconds while running.
    class StartStopTask extends AsyncTask<String, String, String> {
        boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        @Override
        protected String doInBackground(String... params) {
            while (running) {
                publishProgress("start");
                try {
                    // An interrupt ends only the current pause; the loop is controlled by running
                    // alone.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // keep looping
                }
                publishProgress("stop");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("start") || !values[0].equalsIgnoreCase("stop")) {}
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }
    }

    class BrowserWebViewClient extends WebViewClient {

        /**
         * Built from the static context, so MainActivity.context must be set before this client is
         * created.
         */
        private AdBlocker adBlocker = new AdBlocker(MainActivity.context);

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // A live-stream page resets all redirect and ad counters, so warnings can appear
            // again. isLiveStream is cleared at the end of this method, so the reset applies to
            // one history update only.
            if(isLiveStream){
                errorCount = 0;
                castPosition = 0;
                adSnackbarShown = false;
                adCounter = 0;
                if(null != adsCounterArray)
                    adsCounterArray.clear();
            }
            // Counts every history update, including reloads.
            errorCount++;
            // Checked before castPosition is updated below, so the snackbar appears on the update
            // after the first cross-host change. Example: a.com → b.com sets castPosition to 1,
            // and the next update shows it. adSnackbarShown limits it to once per reset.
            if(castPosition == 1 && !adBlockerEnabled && !adSnackbarShown && !snackbarShowing){
                snackbarShowing=true;
                String snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_redirection);
                String buttonText = getResources().getString(R.string.browser_adblocker_snackbar_action_button);
                Snackbar snackbar;
                View sbView;
                // Two variants: with any option, purchase or back-press flag set, a blue 10 s
                // snackbar opens settings. Otherwise a red 7 s snackbar opens a store popup.
                if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE
                        || isBackPressed) {
                    snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_redirection);
                    snackbar =  Snackbar.make(overlayView, snackbarText, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .setDuration(10000)
                            .setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    snackbarShowing=false;
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {}
                            })
                            .setAction(getResources().getString(R.string.browser_adblocker_snackbar_disabled_action_button),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        Intent intent = new Intent(context, SettingsActivity.class);

                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                        }
                                    });
                    sbView = snackbar.getView();
                    int color = Color.parseColor("#00beff");
                    sbView.setBackgroundColor(color);
                }
                else {
                    snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_redirection);
                    buttonText = getResources().getString(R.string.browser_adblocker_snackbar_action_button);
                    snackbar =  Snackbar.make(overlayView, snackbarText, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .setDuration(7000)
                            .setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    snackbarShowing=false;
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {}
                            })
                            .setAction(buttonText,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // Building the dialog throws BadTokenException if
                                                // the activity window is gone; it is logged and
                                                // nothing is shown.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                                                builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                                                builder.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_redirection));
                                                builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                if (mTracker != null) {
                                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                                            .setCategory("adblocker_redirect_popup")
                                                                            .setAction("go_to_shop")
                                                                            .build());
                                                                }
                                                                Intent intent = new Intent(MainActivity.context, IABStoreActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                if (mTracker != null) {
                                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                                            .setCategory("adblocker_redirect_popup")
                                                                            .setAction("later")
                                                                            .build());
                                                                }
                                                                dialog.cancel();
                                                            }
                                                        });

                                                final AlertDialog alert = builder.create();
                                                alert.show();

                                            }
                                            catch (WindowManager.BadTokenException e){
                                                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                            }
                                        }
                                    });
                    sbView = snackbar.getView();
                    sbView.setBackgroundColor(Color.RED);
                }
                // Allows up to three lines of message text in the snackbar.
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();
                adSnackbarShown = true;
            }
            // If either domain is null or cannot be parsed, same stays false and the change counts
            // as a host change.
            boolean same = false;
            try {
                String m_lastHost = AdBlocker.getDomain(lastUrl);
                String m_host = AdBlocker.getDomain(url);
                if (m_lastHost != null && m_host != null) {
                    same = m_lastHost.equals(m_host);
                } else {
                    same = false;
                }
            } catch (URISyntaxException e) {
                // no need
            }
            // The first page, with no previous URL, starts the count at zero.
            if(TextUtils.isEmpty(lastUrl)){
                castPosition = 0;
            } else if(!same) {
                if (!same && !isLiveStream) {
                    castPosition++;
                } else if (!same && adPopupShown){
                    castPosition++;
                }
            }
            // The current URL becomes the reference for the next host comparison.
            lastUrl = url;
            isLiveStream = false;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            try {
                // The legacy overload is used only below API 21; newer devices go through the
                // request-object overload.
                if (sdkVersion < 21) {
                    WebResourceResponse res = interceptRequest(url, null);
                    if (res != null)
                        return res;
                }
            } catch (Exception e) {
                // ignored
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
            try {

                    String m = request.getMethod();
                    // Only GET requests are probed, since the repeated request carries no body.
                    if (m.equals("GET")) {
                        WebResourceResponse res = interceptRequest(request.getUrl().toString(), request.getRequestHeaders());
                        if (res != null) {
                            return res;
                        }
                    }
            } catch (Exception e) {
                // ignored
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse interceptRequest(String url, Map<String, String> headers) {

            final Map<String, String> originalHeaders = headers;

            // Enters the ad check in two cases: the blocker is on and not overridden, or no
            // option, purchase, back-press or shown-snackbar flag is set. Only the first case
            // blocks; the second just counts ads.
            if ((adBlockerEnabled && adBlockOverride != true) || (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE
                    && !isBackPressed && !adSnackbarShown)) {
                    if (adBlocker.checkIfAd(url)) {
                        if (adBlockerEnabled && adBlockOverride != true) {
                            // An empty text/plain body stands in for the ad, so the WebView gets a
                            // response and loads nothing. Returning null here would let the ad
                            // load.
                            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                        } else {
                            // Counting path: the ad still loads because null is returned. The URL
                            // is kept for the warning shown at the 30th ad.
                            adCounter++;
                            if(null != adsCounterArray)
                                adsCounterArray.add(url);
                            showAdsTrackingWarning();
                            return null;
                        }
                    }
            }

            // The ad check above still runs when filtering is disabled; only the video probing
            // below is skipped.
            if (filteringDisabled == true)
                return null;

            // reCAPTCHA requests go straight to the WebView and are never probed.
            if (url.toLowerCase(Locale.getDefault()).contains("google.com/recaptcha")) {
                return null;
            }

            // Static resources are never probed.
            if (isStaticResource(url))
                return null;

            // Skips media segments even when followed by a query or fragment, e.g. "seg1.ts?x=1"
            // or "a.m4s#t".
            if (url.toLowerCase(Locale.getDefault()).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)"))
                return null;

            // Check if the URL is for a resource valuables to us.
            if (detectVideoLinkInUrl(url, null, false)) {
                return null;
            }

            // On API 19 and 20 the probe stops here, before any network request is made.
            if(sdkVersion < 21 && sdkVersion >= 19){
                return null;
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Redirects are not followed, so a 3xx response keeps its Location header for the
            // check further down.
            builder.followRedirects(false)
                    .followSslRedirects(false);
            final OkHttpClient client = builder.build();
            // Setup a request
            final Request.Builder request_builder = new Request.Builder();
            String realAgent = userAgentDefault;
            // Starts from the WebView's own agent when one was sent; the host rules below may
            // replace it.
            if (originalHeaders != null && !TextUtils.isEmpty(originalHeaders.get("User-Agent"))) {
                realAgent = originalHeaders.get("User-Agent");
            }
            if(url.contains("youtube.com") && sdkVersion >= 11){
                realAgent = iosUserAgent;
            } else if(url.contains("dailymotion") || url.contains("dmcdn")) {
                realAgent = userAgentDailymotion;
            } else if(url.contains("daserste.de")){
                realAgent = iosUserAgent;
            } else if(url.contains("vimeo.com")){
                if(sdkVersion >= 21)
                    realAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
                else if(sdkVersion >= 16)
                    realAgent = userAgentDefault;
                else if(sdkVersion >= 9)
                    realAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
            }else if(url.contains("vevo.com")){
                realAgent = iosUserAgent;
            } else {
                // For hosts not listed above, the WebView's own User-Agent taken from the request
                // headers is replaced by userAgentDefault.
                realAgent = userAgentDefault;
            }
            // The desktop agent overrides every host-specific choice above.
            if(useDesktopUserAgent){
                realAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
            }
            request_builder.url(url).header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .header("Connection", "keep-alive")
                    .header("User-Agent", realAgent);
            // Cookies from the WebView store are attached so the probe request matches the page
            // session.
            if(sdkVersion >= 21 ||sdkVersion < 19 ){
                String cookies = CookieManager.getInstance().getCookie(url);
                if(!TextUtils.isEmpty(cookies)){
                    request_builder.addHeader("Cookie",cookies);
                }
            }
            // Copies the WebView's own headers onto the probe request after the ones set above.
            if (originalHeaders != null) {
                Iterator mapIterator = originalHeaders.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry<String, String> pair = (Map.Entry<String, String>) mapIterator.next();
                    request_builder.addHeader(pair.getKey(), pair.getValue());
                }
            }
            request_builder.build();
            final Request request = request_builder.build();

            Response response = null;

            try {
                response = client.newCall(request).execute();

                if (response != null) {

                    // Below API 19 cookies from the probe response are stored back through
                    // saveCookies.
                    if (sdkVersion < 19) {
                        saveCookies(response, url);
                    }

                    String contentType = response.header("Content-Type", "");

                    if (!TextUtils.isEmpty(contentType) && response.code() != 204
                            && ((contentType.contains("video") && !contentType.equals("video/mp2t")) || contentType.contains("x-mpegurl") || contentType.contains("video/vnd.mpeg.dash.mpd") || contentType.contains("application/vnd.apple.mpegurl"))) {
                        // MATCH
                        supportedVideoFound(url, false);
                        if (response != null) {
                            // Each exit closes the body so OkHttp can release the connection.
                            response.body().close();
                        }
                        return null;
                    }

                    // trying to find video in location
                    String redirectUrl = response.header("Location", "");
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        if(isStaticResource(redirectUrl)) {
                            if (response != null) {
                                response.body().close();
                            }
                            return null;
                        }
                        if (detectVideoLinkInUrl(redirectUrl, contentType, false)) {
                            if (response != null) {
                                response.body().close();
                            }
                            return null;
                        }
                    }

                    if (response != null) {
                        response.body().close();
                    }
                }
            } catch (Exception ex) {
                if (response != null) {
                    response.body().close();
                }
            }
            return null;
        }

        /**
         * adCounter only grows between resets, so "== 30" fires at most once per reset. If a
         * snackbar is already showing at that moment, the warning is skipped until the next reset.
         * adSnackbarShown is shared with the redirect snackbar, so only one of the two appears per
         * reset.
         */
        private void showAdsTrackingWarning() {
            // The warning appears once the 30th ad has been seen.
            if(adCounter == 30 && adSnackbarShown != true && snackbarShowing != true){
                // Set before show() so that overlapping calls cannot stack a second snackbar. The
                // dismiss callback clears it.
                snackbarShowing=true;
                String snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_ads_tracking);
                String buttonText = getResources().getString(R.string.browser_adblocker_snackbar_action_button);
                Snackbar snackbar = Snackbar
                        .make(overlayView, snackbarText, Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setDuration(7000)
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                snackbarShowing=false;
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {}
                        })
                        .setAction(buttonText, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Same guard as the redirect popup: no dialog when the window
                                    // token is invalid.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                                    builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                                    builder.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_ads_tracking));
                                    builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {

                                                    if (mTracker != null) {
                                                        mTracker.send(new HitBuilders.EventBuilder()
                                                                .setCategory("adblocker_multiple_ads_popup")
                                                                .setAction("go_to_shop")
                                                                .build());
                                                    }
                                                    Intent intent = new Intent(MainActivity.context, IABStoreActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                                    startActivity(intent);
                                                }
                                            });
                                    builder.setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {

                                            if (mTracker != null) {
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("adblocker_multiple_ads_popup")
                                                        .setAction("later")
                                                        .build());
                                            }
                                            dialog.cancel();
                                        }
                                    });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                catch (WindowManager.BadTokenException e){
                                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                }


                            }
                        });
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();
                adSnackbarShown = true;
            }
        }

    }

}
