package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.util.AppStatus;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener {

    // Static
    static LayoutInflater layoutInflater;
    public static Context context;
    public static EditText urlEditText;

    // Regular Members
    private boolean isConnecting = false;
    private boolean isDisconnecting = false;
    private boolean autoPlayPending = false;
    private boolean dlnaServerRequested = false;
    static public boolean tryHls = false;
    private final int requestCode;
    private ConnectableDevice connectedDevice;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int usesCount;

    private MoPubInterstitial interstitialAd;

    private TextView actionTextView;
    private WebView webView;
    private LinearLayout castLayout;

    private MediaPlayer.LaunchListener launchListener;

    KeepAwakeService keepAwakeService;

    private String homepageUrl;
    private String lastVisitedUrl;
    private String movieUrlDisplayed;
    private String movieUrlToPlay;
    private String detectedVideoUrl;
    private String altMediaUrl;
    private TextView statusText;

    private ArrayList<String> adUrlList;

    // Flags
    private boolean isCasting;
    boolean isLiveStream;
    private boolean isDeviceReady;

    boolean adBlockerPurchased;
    boolean adFilterOptionA;
    boolean homepagePurchased;
    boolean adFilterOptionC;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean adPopupShown;
    boolean isShowingNoDlnaDialog;
    public boolean isShowingErrorPopup;
    boolean isBackPressed;
    boolean isDisplayingImage;

    public Tracker mTracker;

    long duration;

    MediaControl.PlayStateStatus playState;

    boolean mediaLoaded;
    boolean mediaStarted;
    int castPosition;
    int errorCount;
    boolean adSnackbarShown;
    public ArrayList<String> adsCounterArray;
    boolean adRedirectHandled;
    int adCounter;

    private VideoChromeClient chromeClient;

    private View.OnClickListener backClickListener;
    private View.OnClickListener actionClickListener;
    private String moviePlaying;
    private String currentUrl;
    private String lastUrl;

    /**
     * Check if a string is a video url that can be hijacked
     *
     * @param url   url to check
     * @param popup if user wants a popup
     */
    public void supportedVideoFound(String url, boolean popup) {
        /**
         * Chunked YouTube range requests and Dailymotion CDN links are skipped,
         * as is the url already selected (compared without query)
         **/
        if (url != null &&
                (!(url.contains("googlevideo.com") && url.toLowerCase().contains("range=")))
                && !(url.contains("dailymotion.com/cdn"))) {

            String detectedUrl = url;
            String movieUrl = movieUrlToPlay;

            if (movieUrlToPlay != null) {
                if (detectedUrl.indexOf("?") != -1) {
                    detectedUrl = detectedUrl.substring(0, detectedUrl.indexOf("?"));
                }

                if (movieUrlToPlay.indexOf("?") != -1) {
                    movieUrl = movieUrlToPlay.substring(0, movieUrlToPlay.indexOf("?"));
                }

                if (detectedUrl != null && movieUrl != null && detectedUrl.equals(movieUrl)) {
                    return;
                }
            }

            // The runnables below read this field when they run, not the url argument. A later
            // call that lands before they run changes which URL they show and select.
            this.detectedVideoUrl = url;

            //MultiLink
            if (adUrlList != null) {
                // Duplicates are not added again, so the size counts distinct URLs. With two or
                // more, the "cast multiple" action is shown. With exactly one, it is hidden. When
                // adUrlList is null, the action view is left as it is.
                if (!adUrlList.contains(url)) {
                    adUrlList.add(url);
                }

                if (adUrlList.size() > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionTextView.setVisibility(View.VISIBLE);
                            actionTextView.setOnClickListener(actionClickListener);
                            actionTextView.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple));

                            // movieUrlToPlay and movieUrlDisplayed are only updated on the UI
                            // thread, after this method has already returned.
                            movieUrlToPlay = detectedVideoUrl;
                            movieUrlDisplayed = detectedVideoUrl;
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionTextView.setVisibility(View.GONE);
                        }
                    });
                }
            }

            //popup
            if (popup) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        statusText.setText(
                                getResources().getString(R.string.browser_tap_here_to_cast) + " " +
                                        detectedVideoUrl);
                        statusText.setOnClickListener(backClickListener);
                        movieUrlToPlay = detectedVideoUrl;
                        movieUrlDisplayed = detectedVideoUrl;

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getResources().getString(R.string.cast_fullscreen_popup_cast_now_title));
                            builder.setMessage(getResources().getString(R.string.cast_fullscreen_popup_cast_now_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.cast_fullscreen_popup_cast_now), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            castVideo(null);
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.browser_videolink_copy), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            copyVideoUrlToClipboard(movieUrlDisplayed);
                                        }
                                    })
                                    .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.create().show();

                        } catch (WindowManager.BadTokenException e) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                });
            } else {
                //No popup
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + detectedVideoUrl);
                        statusText.setOnClickListener(backClickListener);
                        movieUrlToPlay = detectedVideoUrl;
                        movieUrlDisplayed = detectedVideoUrl;
                    }
                });
            }
        }
    }

    /**
     * Unsupported video formats are not detected; always returns false
     *
     * @param url         url to check
     * @param videoFormat video format
     * @param popup       if user wants a popup
     */
    public boolean detectUnsupportedVideoFormats(final String url, String videoFormat, boolean popup) {
        return false;
    }

    /**
     * Find supported video formats in webpage
     *
     * @param format      string to check
     * @param contentType content type
     * @return true if found
     */
    public boolean detectSupportedVideoFormatsInString(String format, String contentType) {
        // Matching uses the lowercased string, so "clip.MP4?x=1" matches. The extension must be
        // followed by a query or the end of the string, so "clip.mp4/part" does not.
        // "videoplayback" is accepted at the same position. The three exclusions below are checked
        // on the original string, case as given.
        if (!TextUtils.isEmpty(format) &&
                (format.toLowerCase(Locale.getDefault())
                        .matches("^.*(\\.mp4|\\.mp4|\\.m3u8|\\.3gp|\\.3g2|\\.webm|\\.flv|\\.wmv|\\.avi|\\.mov|\\.ts|\\.mov|\\.m2v|\\.m4v|\\.mkv|\\.mpg|\\.mpeg|\\.ogg|\\.ogv|videoplayback)(\\?.*|$)"))
                && !format.contains("/embed/")
                && !format.contains("vp9")
                && !(format.contains("redirector") && format.contains("videoplayback"))) {
            return true;
        }
        return false;
    }

    /**
     * Find Unsupported video formats in webpage
     *
     * @param format string to check
     * @return true if found
     */
    public boolean findUnsupportedVideoFormatsInString(String format) {
        // Only "vp9" marks a format as unsupported. Null or empty input returns false.
        return !TextUtils.isEmpty(format) &&
                (format.contains("vp9"));
    }

    /** Set the Webview to the Homepage setting given by the user or the default one */
    public void setStartpage() {
        if (urlEditText != null) {
            // The stored homepageUrl is used only with the homepage purchase or adFilterOptionA.
            // Otherwise the default homepage resource is used. Nothing happens while urlEditText
            // is null.
            if (homepagePurchased || adFilterOptionA) {
                urlEditText.setText(homepageUrl);
            } else {
                urlEditText.setText(getResources().getString(R.string.browser_cast_homepage));
            }
        }
    }

    /** Set the Webview to the Homepage setting given by the user or the default one at startup */
    public void setStartpageOnAppStart() {
        // prefs must be set before this runs. isCasting is overwritten here with the save-on-exit
        // preference, and later reads of isCasting see that value.
        homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);
        isCasting = prefs.getBoolean("homepageSaveOnExitEnabled", false);
        lastVisitedUrl = prefs.getString("homepageUrlLastVisited", getResources().getString(R.string.browser_cast_homepage));

        if (isCasting) {
            // urlEditText is not null-checked on this path, unlike in setStartpage.
            urlEditText.setText(lastVisitedUrl);
        } else {
            // homepageUrl must be loaded before setStartpage reads it, so the order of these two
            // lines matters.
            homepageUrl = prefs.getString("homepageSavedUrl", getResources().getString(R.string.browser_cast_homepage));
            setStartpage();
        }
    }

    /**
     * This error popup appears when no DLNA service has been found
     * It has an "Exit" and an "Ok" button
     */
    private void showNoDlnaDialog() {
        // Without Wi-Fi, no dialog is shown at all. Every button and cancel clears
        // isShowingErrorPopup.
        isDeviceReady = AppStatus.getInstance(context).isWifiConnected(context);

        if (isDeviceReady) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.cast_no_dlna_found_title));
                builder.setMessage(getResources().getString(R.string.cast_no_dlna_found_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isShowingErrorPopup = false;
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cast_no_dlna_found_exit_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isShowingErrorPopup = false;
                                shutdown();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isShowingErrorPopup = false;
                    }
                });
                builder.create().show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    /**
     * Send video to ConnectSDK
     *
     * @param docUrl a url string
     */
    private void castVideo(String docUrl) {
        // Without Wi-Fi, this returns with no message.
        isDeviceReady = AppStatus.getInstance(context).isWifiConnected(context);

        if (!isDeviceReady) {
            return;
        } else if (connectedDevice == null
                || !(connectedDevice == null || connectedDevice.isConnected())) {
            // if Device is not connected: show error message
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog notConnectedDialog = new AlertDialog.Builder(MainActivity.context).create();
                        notConnectedDialog.setTitle(getResources().getString(R.string.cast_video_not_connected_title));
                        notConnectedDialog.setMessage(getResources().getString(R.string.cast_video_not_connected_msg));
                        notConnectedDialog.setCancelable(true);
                        notConnectedDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        notConnectedDialog.show();

                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });

            return;
        } else if (TextUtils.isEmpty(movieUrlToPlay)) {
            // if no video link has been detected yet: show popup
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                        builder.setTitle(getResources().getString(R.string.cast_not_movielink_title))
                                .setMessage(getResources().getString(R.string.cast_not_movielink_msg))
                                .setCancelable(true)
                                .setNegativeButton(getResources().getString(R.string.cast_not_movielink_report_website), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (mTracker != null) {
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("cast_videolink_not_found")
                                                    .setAction(!TextUtils.isEmpty(currentUrl) ?  currentUrl : "no url")
                                                    .build());
                                        }
                                        showFeedbackNoVideoLinkFound();
                                    }
                                })
                                .setPositiveButton(getResources().getString(R.string.ok), null);
                        builder.create().show();

                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });

            return;
        } else {
            // workflow for casting to devices, which are connected
            if (!TextUtils.isEmpty(docUrl)) {
                movieUrlToPlay = docUrl;
                moviePlaying = docUrl;
            }

            String myip = "";
            if (isConnecting || isDisconnecting || autoPlayPending) {
                // route the video through the local server on port 51080
                myip = "http://" + getIPAddress() + ":51080/" + movieUrlToPlay;
                moviePlaying = myip;
            }

            // isDisconnecting also forces HLS, which recordCastUsage later reports as "cast_hls".
            if (isDisconnecting) {
                tryHls = true;
            }

            String mediaTitle = movieUrlToPlay;
            String mediaIconUrl = altMediaUrl;
            MediaInfo mediaInfo;

            // The ".ism/Manifest" test comes first, so a smooth-streaming link that also contains
            // ".mp4" still gets the smooth-streaming type. Every other branch, including m3u8,
            // sends "video/mp4".
            if (movieUrlToPlay.contains(".ism/Manifest")) {
                mediaInfo = new MediaInfo.Builder((isConnecting || isDisconnecting || autoPlayPending) ? myip : movieUrlToPlay, "application/vnd.ms-sstr+xml")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            } else if (movieUrlToPlay.contains(".mp4") && !movieUrlToPlay.contains("m3u8")) {
                mediaInfo = new MediaInfo.Builder((isConnecting || isDisconnecting || autoPlayPending) ? myip : movieUrlToPlay, "video/mp4")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            } else if (movieUrlToPlay.contains("m3u8")) {
                mediaInfo = new MediaInfo.Builder((isConnecting || isDisconnecting || autoPlayPending) ? myip : movieUrlToPlay, "video/mp4")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            } else {
                mediaInfo = new MediaInfo.Builder((isConnecting || isDisconnecting || autoPlayPending) ? myip : movieUrlToPlay, "video/mp4")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            }

            // These view calls run on the calling thread, not through runOnUiThread, so castVideo
            // has to be called on the UI thread.
            if (connectedDevice != null && connectedDevice.getMediaPlayer() == null) {
                // if connected device doesn't support MediaPlayer: show error popup
                castLayout.setVisibility(View.GONE);
                statusText.setOnClickListener(backClickListener);
                actionTextView.setOnClickListener(actionClickListener);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag keeps repeated failures from stacking dialogs. "Try again"
                        // posts its new dialog through runOnUiThread, so it runs after the flag is
                        // cleared below and can show again.
                        if (!isShowingErrorPopup) {
                            isShowingErrorPopup = true;
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                                builder.setTitle(getResources().getString(R.string.cast_lgconnect_video_launch_error_title));
                                builder.setMessage(getResources().getString(R.string.cast_lgconnect_video_launch_error_msg))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.cast_lgconnect_video_launch_error_try_again_btn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                castVideo(null);
                                                isShowingErrorPopup = false;
                                            }
                                        })
                                        .setNeutralButton(getResources().getString(R.string.cast_lgconnect_video_launch_error_exit_btn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                isShowingErrorPopup = false;
                                                shutdown();
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                isShowingErrorPopup = false;
                                                dialog.cancel();
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        isShowingErrorPopup = false;
                                    }
                                });
                                builder.create().show();
                            } catch (WindowManager.BadTokenException e) {
                                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                            }
                        }
                    }
                });
            } else if (connectedDevice != null && connectedDevice.getCapability(DLNAService.class) != null) {

                final MediaInfo mediaToPlay = mediaInfo;

                // The page is stopped, its per-page ad and error state is reset, and it is
                // reloaded before casting. Fullscreen video is left so the browser view returns.
                if (webView != null) {
                    webView.stopLoading();
                    errorCount = 0;
                    castPosition = 0;
                    adSnackbarShown = false;
                    adRedirectHandled = false;
                    adCounter = 0;
                    if (adsCounterArray != null) {
                        adsCounterArray.clear();
                    }
                    lastUrl = "";
                    isLiveStream = true;
                    adPopupShown = false;
                    webView.reload();
                    if (chromeClient != null) {
                        chromeClient.exitFullscreenVideo();
                    }
                }

                // Any current media is closed first. playMedia runs on both success and error, so
                // a failed close never blocks the new cast. The capability is checked again
                // because the device may be cleared before the callback arrives.
                connectedDevice.getCapability(DLNAService.class).closeMedia(null, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        if (connectedDevice != null && connectedDevice.getCapability(DLNAService.class) != null) {
                            connectedDevice.getCapability(DLNAService.class)
                                    .playMedia(mediaToPlay, false, launchListener);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (connectedDevice != null && connectedDevice.getCapability(DLNAService.class) != null) {
                            connectedDevice.getCapability(DLNAService.class)
                                    .playMedia(mediaToPlay, false, launchListener);
                        }
                    }
                });

                // While the cast layout is shown, the status and action clicks are disabled.
                // resetCastView and startInterstitialOrCast hide the layout and restore the status
                // listener.
                castLayout.setVisibility(View.VISIBLE);
                statusText.setOnClickListener(null);
                actionTextView.setOnClickListener(null);
            }
        }
    }

    private void resetCastView() {
        castLayout.setVisibility(View.GONE);
        statusText.setOnClickListener(backClickListener);
        showRetryDialog();
    }

    /**
     * dlnaServerRequested always ends up equal to autoPlayPending. movieUrlToPlay must not be null
     * here, because it is lowercased below.
     */
    private void startInterstitialOrCast() {
        if (autoPlayPending) {
            dlnaServerRequested = true;
        } else {
            dlnaServerRequested = false;
        }

        castLayout.setVisibility(View.GONE);
        statusText.setOnClickListener(backClickListener);
        moviePlaying = movieUrlToPlay;

        // An interstitial is considered only when no ad filter or purchase is active and back was
        // not pressed. In every other case, and when no ad is ready, the retry dialog is shown
        // instead.
        if (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) {
            // No interstitial for YouTube links and the tutorial video
            if (movieUrlToPlay.toLowerCase().contains("youtube") || movieUrlToPlay.toLowerCase().contains("tutorial.mp4")) {
                showRetryDialog();
            } else {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.show();
                } else {
                    showRetryDialog();
                }
            }
        } else {
            showRetryDialog();
        }

        castLayout.setVisibility(View.GONE);
        statusText.setOnClickListener(backClickListener);
    }

    /**
     * The category is chosen in this order: HLS first, then proxy, then plain load. So a proxy
     * cast with forced HLS is counted as "cast_hls".
     */
    private void recordCastUsage () {
        if (mTracker != null) {
            if (MainActivity.tryHls) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cast_hls")
                        .setAction(currentUrl)
                        .setLabel(moviePlaying)
                        .build());
            } else if (autoPlayPending) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cast_proxy")
                        .setAction(currentUrl)
                        .setLabel(moviePlaying)
                        .build());
            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cast_load")
                        .setAction(currentUrl)
                        .setLabel(moviePlaying)
                        .build());
            }
        }

        usesCount += 1;
        prefsEditor.putInt("usesCount", usesCount);
        // commit writes synchronously on the calling thread, so the count is stored before the
        // rating or sponsor message is decided.
        prefsEditor.commit();
        showRatingOrSponsorMessage();
        // Both modes are cleared after a recorded cast, so the next cast starts direct again.
        autoPlayPending = false; //cancel proxy mode
        MainActivity.tryHls = false; //cancel force HLS
    }

    /**
     * Each call moves one step: direct, then proxy, then proxy with forced HLS, then a failure
     * dialog that resets both flags. castVideo("") recasts the current link in the new mode.
     */
    private void toggleProxyCast() {
        dlnaServerRequested = false;
        if (autoPlayPending) {
            if (tryHls) {
                Log.d("MainActivity", "Proxy and HLS don't work");
                // reset proxy and HLS
                autoPlayPending = false;
                tryHls = false;
                showLoadingFailedDialog();
            } else {
                Log.d("MainActivity", "Trying over Proxy and forcing HLS");
                tryHls = true;
                castVideo("");
            }

        } else {
            Log.d("MainActivity", "Trying over Proxy");
            autoPlayPending = true;
            castVideo("");
        }
    }

    private void recordBackButtonUsage() {
        // Both modes are cleared before the event is sent, so leaving with back always returns to
        // a direct cast.
        autoPlayPending = false;
        tryHls = false;

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("cast_backbutton")
                    .setAction(currentUrl)
                    .setLabel(moviePlaying)
                    .build());
        }

        usesCount += 1;
        prefsEditor.putInt("usesCount", usesCount);
        prefsEditor.commit();
        showRatingOrSponsorMessage();
    }

}
