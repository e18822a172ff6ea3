package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.connectsdk.service.capability.MediaControl;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    private static String iosUserAgent;
    private static String userAgentDailymotion;
    private static String userAgentDefault;
    private final int requestCode;

    static LayoutInflater layoutInflater;
    public static Context context;
    public static boolean isTabletSize;
    public static boolean tryHls = false;

    private int sdkVersion;
    private SharedPreferences.Editor prefsEditor;

    private int usesCount;
    private boolean ratingRemindLater;

    private MoPubView bannerAdView;
    private View adContainerView;
    private boolean bannerAdLoaded;

    private String moviePlaying;
    private String currentVideoTitle;
    private String detectedVideoUrl;
    private String parserUrl;
    private ArrayList<String> adUrlList;
    private boolean filteringDisabled;
    private MoPubInterstitial interstitialAd;
    private WebView webView;
    private RelativeLayout castControlsLayout;
    private TextView statusText;
    private TextView actionTextView;
    private LinearLayout castLayout;
    private LinearLayout connectingLayout;

    //Listener
    private View.OnClickListener backClickListener;
    private View.OnClickListener actionClickListener;

    private String movieUrlDisplayed;
    private String movieUrlToPlay;
    private String currentUrl;
    private boolean desktopMode;

    boolean adFilterOptionA;
    boolean adBlockerPurchased;
    boolean homepagePurchased;
    boolean isPlaylistOpen;
    boolean bookmarksPurchased;
    boolean adFilterOptionC;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;
    MediaControl.PlayStateStatus playStateStatus;
    public Tracker mTracker;
    private boolean autoPlayPending = false;
    boolean statusFlag;

    /**
     * Chooses the web view's user agent (and plugin state) depending on the given url
     */
    private void setUserAgentForUrl(String url) {
        // url must not be null once a WebView exists, since contains() is called on it.
        if (webView != null) {
            // Plugins are turned off for these sites and left off here; reset() turns them back
            // on.
            if (url.contains("3sat.de") || url.contains("daserste.de")) {
                webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            }
            // Desktop mode overrides every per-site agent below.
            if (desktopMode) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
            } else {
                // The default agent is set first and then replaced by the first matching site
                // below. YouTube on SDK below 11, Vimeo below 9 and all other sites keep it.
                webView.getSettings().setUserAgentString(userAgentDefault);
                // Order matters: a url holding both youtube.com and another site name gets the
                // YouTube agent.
                if (url.contains("youtube.com") && sdkVersion >= 11) {
                    webView.getSettings().setUserAgentString(iosUserAgent);
                } else if (url.contains("dailymotion") || url.contains("dmcdn")) {
                    webView.getSettings().setUserAgentString(userAgentDailymotion);
                } else if (url.contains("daserste.de")) {
                    webView.getSettings().setUserAgentString(iosUserAgent);
                } else if (url.contains("vimeo.com")) {
                    // Vimeo gets the desktop agent on 21+ and on 9 to 15, but the default agent on
                    // 16 to 20.
                    if (sdkVersion >= 21) {
                        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                    } else if (sdkVersion >= 16) {
                        webView.getSettings().setUserAgentString(userAgentDefault);
                    } else if (sdkVersion >= 9) {
                        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                    }
                } else if (url.contains("vevo.com")) {
                    webView.getSettings().setUserAgentString(iosUserAgent);
                }
            }
        }
    }

    public void setupInterstitialAdVideo() {
        // The interstitial is created once and reused; later calls only re-attach the listener and
        // load again.
        if (interstitialAd == null) {
            if (isTabletSize) {
                interstitialAd = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial_tablet_id_4_1));
            } else {
                interstitialAd = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial_id_4_1));
            }
        }
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Retry loading the interstitial in 30 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the field may be cleared during the delay.
                        if (interstitialAd != null) {
                            interstitialAd.load();
                        }
                    }
                });
            }
        }, 30000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // The next interstitial is loaded right away so one is ready before the retry dialog leads
        // to a new show.
        interstitialAd.load();
        showRetryDialog();
    }

    public void setupBannerAd() {
        // Show Ads only if conditions match
        if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
            if (bannerAdView != null) {
                bannerAdLoaded = false;
                hideBannerAd();
            }
        } else {
            bannerAdView = (MoPubView) findViewById(R.id.adview);

            if (isTabletSize) {
                // 90 dp converted to pixels for tablets; at density 2.0 this is 180 px.
                float heightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                FrameLayout.LayoutParams bannerAdViewLayoutParam = (FrameLayout.LayoutParams) bannerAdView.getLayoutParams();
                bannerAdViewLayoutParam.height = (int) heightInPixels;
            }

            if (isTabletSize) {
                bannerAdView.setAdUnitId(getResources().getString(R.string.mopub_banner_tablet_id_4_1));
            } else {
                bannerAdView.setAdUnitId(getResources().getString(R.string.mopub_banner_id_4_1));
            }

            bannerAdView.loadAd();
            // Banner callbacks drive visibility: loaded shows it through showBannerAd(), failed
            // hides it.
            bannerAdView.setBannerAdListener(this);
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // Visibility still depends on the checks in showBannerAd(), so a loaded banner may stay
        // hidden.
        bannerAdLoaded = true;
        showBannerAd();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        bannerAdLoaded = false;
        hideBannerAd();
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        Log.d("MainActivity", "Ad Banner clicked");
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }

    public void hideBannerAd() {
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.GONE);
            // The container is hidden with the banner, so adContainerView must be set whenever
            // bannerAdView is.
            adContainerView.setVisibility(View.GONE);
        }
    }

    public void showBannerAd() {
        // Same flags as setupBannerAd(). With no current url, visibility is left unchanged.
        if ((bannerAdView != null)
                && bannerAdLoaded
                && !adBlockerPurchased
                && !adFilterOptionA
                && !adFilterOptionC
                && !adFilterOptionD
                && !adFilterOptionE
                && !isBackPressed
                && currentUrl != null) {
            // Compared in lower case, so the banner is hidden on YouTube and tutorial pages
            // whatever their case.
            if (currentUrl.toLowerCase().contains("youtube.com")
                    || currentUrl.toLowerCase().contains("tutorial.html")) {
                bannerAdView.setVisibility(View.GONE);
                adContainerView.setVisibility(View.GONE);
            } else {
                bannerAdView.setVisibility(View.VISIBLE);
                adContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Get the formatted time string from milliseconds (h:mm:ss or m:ss)
     */
    public String getFormattedTime(long milliSeconds) {
        // Integer division by 1000 drops the fraction before rounding, so 1999 ms gives 0:01, not
        // 0:02. Example: 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05";
        // 65000 ms shows as "1:05".
        int totalSeconds = Math.round(milliSeconds / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        // Hours appear only when at least one full hour is reached, so anything under 3600000 ms
        // uses the m:ss form and minutes are never zero-padded there.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Shows the rating intro popup on every 9th use (from the 5th on) while rating reminders are enabled,
     * otherwise the sponsor popup on every 3rd use (from the 5th on) if none of the flags below is set.
     */
    public void showRatingOrSponsorMessage() {
        // Rating uses 9, 18, 27, ... while ratingRemindLater is true. On those counts the sponsor
        // branch is skipped, even when it would also match, such as 9 or 18.
        if ((usesCount >= 5) && (usesCount % 9 == 0) && ratingRemindLater) {

            // Track start of show rating intro popup
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("rate_app")
                        .setAction("started")
                        .build());
            }

            // Create a rating message popup with custom title
            String titlePart1 = getResources().getString(R.string.rating_intro_default_title);
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // The four ranges cover hours 0 to 23, so one of them always replaces the default
            // title.
            if (hour >= 6 && hour < 12) {
                titlePart1 = getResources().getString(R.string.rating_intro_morning_title);
            } else if (hour >= 12 && hour < 18) {
                titlePart1 = getResources().getString(R.string.rating_intro_afternoon_title);
            } else if (hour >= 18 && hour < 24) {
                titlePart1 = getResources().getString(R.string.rating_intro_evening_title);
            } else if (hour >= 0 && hour < 6) {
                titlePart1 = getResources().getString(R.string.rating_intro_night_title);
            }

            // Show initial ask rating dialog
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(titlePart1)
                        .setMessage(getResources().getString(R.string.rating_intro_msg))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.rating_intro_yes_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showRatingPopup();
                                // Track initial question accepted
                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("rate_app")
                                            .setAction("enjoy_yes")
                                            .build());
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rating_intro_no_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showFeedbackPopup();
                                // Track initial question declined
                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("rate_app")
                                            .setAction("enjoy_no")
                                            .build());
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            // Skip the sponsor popup if any of these flags is set
            if (adFilterOptionA
                    || adBlockerPurchased
                    || homepagePurchased
                    || isPlaylistOpen
                    || bookmarksPurchased
                    || adFilterOptionC
                    || adFilterOptionD
                    || adFilterOptionE
                    || isBackPressed) {
                return;
            }
            // Show sponsor popup on every 3rd start
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("sponsor_popup")
                        .setAction("started")
                        .build());
            }
            // With ratingRemindLater false, the sponsor popup opens at 6, 9, 12, ...; otherwise
            // multiples of 9 go to the rating branch above, leaving 6, 12, 15, 21, ...
            if (usesCount >= 5 && usesCount % 3 == 0) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.cast_upgrade_popup_title))
                            .setMessage(getResources().getString(R.string.cast_upgrade_popup_msg))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_shop_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("sponsor_popup")
                                                .setAction("go_to_shop")
                                                .build());
                                    }
                                    // Go to store
                                    Intent intent = new Intent(context, IABStoreActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("sponsor_popup")
                                                .setAction("later")
                                                .build());
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("sponsor_popup")
                                                .setAction("later")
                                                .build());
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                }
            }
        }
    }

    /**
     * Opens a rating popup window.
     */
    public void showRatingPopup() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.rating_main_title))
                    .setMessage(getResources().getString(R.string.rating_main_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.rating_main_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Rate us now
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("rate_now_from_popup")
                                        .build());
                            }
                            // Rating now and "never" both clear the flag and persist it with
                            // commit(). "Later" leaves it set, so the prompt comes back at the
                            // next multiple of 9.
                            ratingRemindLater = false;
                            prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                            prefsEditor.commit();
                            // Open "Rate us" link
                            Uri marketUri = Uri.parse("market://details?id=" + (LicenseChecker.isUltimate(context.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                            Intent gotoMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            gotoMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(gotoMarketIntent);
                            } catch (ActivityNotFoundException anf) {
                                // Open default browser with "Rate us" link if no google play store app is available
                                marketUri = Uri.parse("http://play.google.com/store/apps/details?id=" + (LicenseChecker.isUltimate(context.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                                Intent gotoStoreIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                startActivity(gotoStoreIntent);
                            }
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.rating_main_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ratingRemindLater = false;
                            prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                            prefsEditor.commit();
                            // Track Rate us never
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("rate_never")
                                        .build());
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.rating_main_later_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Rate us later
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("rate_later")
                                        .build());
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Opens a feedback popup window.
     */
    public void showFeedbackPopup() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.rating_feedback_title))
                    .setMessage(getResources().getString(R.string.rating_feedback_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.rating_feedback_yes_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Provide feedback now
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("feedback_yes")
                                        .build());
                            }
                            // Accepting feedback does not clear ratingRemindLater, so the rating
                            // intro can appear again later.
                            showFeedback("Rating");
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.rating_feedback_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ratingRemindLater = false;
                            prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                            prefsEditor.commit();
                            // Track Provide feedback never
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("feedback_never")
                                        .build());
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.rating_feedback_later_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Provide feedback later
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("feedback_later")
                                        .build());
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Resets the bottom view to default state, clears
     * browser from detected video data/adfilter data
     */
    public void reset() {
        if (webView != null) {
            // Undoes the plugin switch-off that setUserAgentForUrl() applies to some sites.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // statusText, actionTextView, castControlsLayout, castLayout and connectingLayout must
        // already be bound; unlike webView they are not null-checked.
        statusText.setText(getResources().getString(R.string.browser_no_videolink_found));
        // Fields are reset to "" rather than null, so the equals and contains checks in the detect
        // methods stay safe.
        currentVideoTitle = "";
        detectedVideoUrl = "";
        parserUrl = "";
        movieUrlToPlay = "";
        movieUrlDisplayed = "";
        moviePlaying = "";
        autoPlayPending = false;
        tryHls = false;
        // The list is kept and emptied, not replaced; it may still be null here.
        if (adUrlList != null) adUrlList.clear();
        actionTextView.setVisibility(View.GONE);
        castControlsLayout.setVisibility(View.GONE);
        filteringDisabled = false;
        // In case castLayout is visible, reset also
        castLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.GONE);

        // Listeners are re-attached so the status and action views return to their default
        // handlers.
        statusText.setOnClickListener(backClickListener);
        actionTextView.setOnClickListener(actionClickListener);
    }

    /**
     * Check url from source attribute of Video tag string for supported content
     *
     * @param videoTagSrcString - url in string format which was found in video tag
     * @param VideoTagMimeType  - mime type given in the video tag
     * @param showPopup  - show popup window with success message when video link detected in browser mode
     * @return Boolean true if supported video link found (also if it was already detected), 
     *                 otherwise false (not found or unsupported format)
     */
    public boolean detectVideoInVideoTag(String videoTagSrcString, String VideoTagMimeType, boolean showPopup) {
        if (!TextUtils.isEmpty(videoTagSrcString)) {
            // A repeat of the already detected url returns true without another check or popup.
            if ((videoTagSrcString != null) && videoTagSrcString.equals(detectedVideoUrl)) {
                return true;
            }
            // Detect unsupported video formats
            if (!detectUnsupportedVideoFormats(videoTagSrcString, VideoTagMimeType, showPopup)) {
                supportedVideoFound(videoTagSrcString, showPopup);
                return true;
            }
        }
        return false;
    }

    /**
     * Check urlForDetection for supported content
     *
     * @param urlForDetection - url in string format which will be checked
     * @param contentType     - content type used for the detection of supported formats
     * @param showPopup       - show popup window with success message when video link detected in browser mode
     * @return Boolean true if supported video link found (also if it was already detected),
     * otherwise false (not found or unsupported format)
     */
    public boolean detectVideoLinkInUrl(String urlForDetection, String contentType, boolean showPopup) {
        if (!TextUtils.isEmpty(urlForDetection)) {
            // The empty check is needed because every string contains "", so an empty
            // detectedVideoUrl would make any url count as already detected. A url that merely
            // contains the detected one also counts as a repeat.
            if ((urlForDetection != null) && (urlForDetection.equals(detectedVideoUrl) || (!TextUtils.isEmpty(detectedVideoUrl) && urlForDetection.contains(detectedVideoUrl)))) {
                return true;
            }
            // Detect unsupported video formats
            if (!detectUnsupportedVideoFormats(urlForDetection, "", showPopup)) {
                // Then check for supported video formats
                if (detectSupportedVideoFormatsInString(urlForDetection, contentType)) {
                    supportedVideoFound(urlForDetection, showPopup);
                    return true;
                }
            }
        }
        return false;
    }

}
