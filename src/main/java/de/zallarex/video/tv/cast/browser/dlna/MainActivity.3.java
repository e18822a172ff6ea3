package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Method;

import de.zallarex.video.tv.cast.browser.dlna.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.dlna.util.AppStatus;
import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;

/**
 * Receives MoPub banner and interstitial callbacks directly. The lint suppression covers
 * JavaScript interfaces added to the WebView.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements
        MoPubInterstitial.InterstitialAdListener,
        MoPubView.BannerAdListener {

    // -- vars for dlna server
    private boolean dlnaServerRequested = false;
    // URL for the video to Play
    private String movieUrlToPlay;
    // Current playing movie
    private String moviePlaying;
    // displayed movie url
    private String movieUrlDisplayed;

    // -- Navigation
    // urls
    private String homepageUrl;
    // the actual loaded embedded player url
    private String detectedVideoUrl;
    private String parserUrl;

    // -- preferences for the Appdata
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * castPosition, flagY and the other one- or two-letter-suffixed flags are used as they stand.
     * Their meaning follows only from where they are read.
     */
    int castPosition;
    boolean flagY;

    // -- Rate App
    private int usesCount;
    final private int usesLimit;
    private boolean ratingRemindLater;
    // IABHelper
    private IInAppBillingService billingService;
    ServiceConnection billingConnection;

    // -- in-app Shop
    boolean isPlaylistOpen;
    private boolean adBlockerEnabled;
    boolean adFilterOptionA;

    /**
     * The purchase flags below are reloaded from preferences on every onResume. They are not set
     * anywhere else in this file.
     */
    boolean adBlockerPurchased;
    boolean homepagePurchased;
    boolean bookmarksPurchased;
    // link if movie is livestream
    private boolean isLivestream;
    // additional NoAds shop options
    boolean adFilterOptionC;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;
    private boolean playbarEnabled;
    // configurable playbar interval
    private int controlsHideDelay;

    // global Context reference
    public static Context context;
    // global LayoutInflater
    static LayoutInflater layoutInflater;

    // -- Google Analytics
    public Tracker mTracker;
    private boolean analyticsEnabled;

    // -- Google Cast / DLNA ---
    private boolean autoPlayPending = false;
    private MenuItem.OnMenuItemClickListener castOnClickListener2;
    private MenuItem.OnMenuItemClickListener castConnectedClickListener;
    // runnable to update Ui while casting
    public Runnable dlnaUpdaterRunnable;

    private DiscoveryManager discoveryManager;
    private ConnectableDevice connectedDevice;
    private ConnectableDeviceListener deviceListener;

    long currentPosition;
    public boolean seekbarIsTracking;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton playPauseButton;
    private Menu menu;
    // wifi connection state
    private boolean isDeviceReady;
    // flag to enable auto-connect on start up
    private boolean autoConnect;
    // keeps the cast controls updated while true
    public boolean updateInterfaceFromCastFlag;
    // Handler for DLNA Cast - keep seekbar and DeviceInfoLayout updated
    final Handler uiHandler;

    // -- webView specific vars
    private WebView webView;
    private VideoChromeClient chromeClient;
    private String currentUrl;
    // running on Desktop mode
    private boolean useDesktopUserAgent;
    // set when a url was received by an intent
    boolean isBannerLoaded;

    // -- Views / Static Reference
    public static EditText urlEditText;
    private RelativeLayout deviceInfoLayout;
    private TextView statusText;
    private TextView actionTextView;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener backClickListener;
    // -- Ads state
    private boolean bannerAdLoaded;
    private boolean interstitialAdVideoLoaded;
    // page loading state
    boolean adCount;

    // -- other Calc
    public static boolean keepServersAlive;
    /**
     * adCounter is not read or written in this file.
     */
    int adCounter;

    // -- SDK Version
    private int sdkVersion;

    // -- MoPub Specific
    private MoPubView bannerAdView;
    private MoPubInterstitial interstitialAd;
    boolean adPopupShown;

    // fullscreen custom view state
    private boolean customViewShowing;

    // handles urls received by web search, view and share intents
    private void handleIntent(Intent intent) {
        if (urlEditText != null && intent != null) {
            if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())
                    || Intent.ACTION_VIEW.equals(intent.getAction())
                    || Intent.ACTION_SEND.equals(intent.getAction())) {
                if (intent.getDataString() != null) { // web search | action_view
                    urlEditText.setText(intent.getDataString());
                    // Marks that the URL came from another app, so that onBackPressed can return
                    // to the caller instead of showing the quit dialog.
                    isBannerLoaded = true;
                } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    // shared text
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // For ACTION_SEND only EXTRA_TEXT is read. Concatenating with "" turns it
                        // into a String whatever its type.
                        String uriString = extras.get(Intent.EXTRA_TEXT) + "";
                        if (!TextUtils.isEmpty(uriString)) {
                            urlEditText.setText(uriString);
                            isBannerLoaded = true;
                        }
                    }
                }
                if (webView != null) {
                    // stop the current page before loading the new URL
                    webView.stopLoading();
                    handleLoadUrl(false, false);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent() calls see this one, not the intent that
        // first launched the activity.
        setIntent(intent);
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Empty or null URLs only show the "not available" toast. Note that sdkVersion is assigned in
     * onResume, so before the first resume it is 0 and the pre-Honeycomb clipboard path is taken.
     */
    public void copyVideoUrlToClipboard(String videoUrl) {
        if (!TextUtils.isEmpty(videoUrl)) {
            // Below Honeycomb only the older text-only ClipboardManager exists.
            if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(videoUrl);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(getResources().getString(R.string.browser_videolink_label), videoUrl);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_copied), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_not_available_for_copy), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relies on prefs, prefsEditor and the views already being set. None of them are
        // null-checked here.
        sdkVersion = Build.VERSION.SDK_INT;
        // GA
        analyticsEnabled = prefs.getBoolean("analyticsEnabled", true);
        GoogleAnalytics.getInstance(context).setAppOptOut(!analyticsEnabled);
        // Mirrors onStop: the keep-awake taken there while a server or autoplay was pending is
        // released on return.
        if (dlnaServerRequested || autoPlayPending) {
            stopKeepAwake();
        }
        // The flag doubles as a "loop running" marker, so resuming twice never starts two update
        // loops. onStop clears it, which ends the loop on its next tick.
        if (!updateInterfaceFromCastFlag) {
            updateInterfaceFromCastFlag = true;
            // updates the cast controls every second
            dlnaUpdaterRunnable = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updateInterfaceFromCastFlag) {
                                refreshPlaybackState();
                                updateUi();
                                // `this` is the inner Runnable, so the loop re-posts itself on the
                                // UI thread every 1000 ms until the flag goes false.
                                uiHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
            };
            uiHandler.postDelayed(dlnaUpdaterRunnable, 1000);
        }
        // start local server
        startServer();
        // The server is started unconditionally on each resume. keepServersAlive is reset here and
        // set true only on the first start, just before the intro opens.
        keepServersAlive = false;
        initUI();
        supportInvalidateOptionsMenu();
        // check availability of google play services
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            try {
                // Request code 1. Failures to show the dialog (e.g. a window that is going away)
                // are ignored.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1).show();
            } catch (Exception e) {
            }
        }
        // Screen View Tracking
        if (mTracker != null) {
            mTracker.setScreenName("Browser");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // set default if needed
        if (!prefs.contains("ratingRemindLater")) {
            // Written only once, so the later read and the rate menu item see an explicit true.
            prefsEditor.putBoolean("ratingRemindLater", true);
            prefsEditor.commit();
        }
        // first app start: write default bookmarks
        if (prefs.getBoolean("firstAppStart", true)) {
            keepServersAlive = true;
            openIntro();
            // The first-start flag is committed before the bookmarks are added, so the defaults
            // are never written twice, even if this block fails part way.
            prefsEditor.putBoolean("firstAppStart", false);
            prefsEditor.commit();
            Bookmark youtube = new Bookmark("http://www.youtube.com", "Youtube");
            Bookmark vimeo = new Bookmark("http://www.vimeo.com", "Vimeo");
            Bookmark vevo = new Bookmark("http://www.vevo.com", "Vevo");
            // The first bookmark is always added, the second only below Lollipop, and the third on
            // every API level except 17.
            BookmarksActivity.bookmarksMgr.root.addBookmark(youtube);
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                BookmarksActivity.bookmarksMgr.root.addBookmark(vimeo);
            }
            if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            }
            if (sdkVersion != 17) {
                BookmarksActivity.bookmarksMgr.root.addBookmark(vevo);
            }
            System.out.println("Set default Bookmarks.");
            // save the bookmarks currently saved in bookmarks Manager
            BookmarksActivity.bookmarksMgr.saveBookmarksManager();
        }
        // IAP: load the values of the purchased variables from shared preferences
        adFilterOptionA = prefs.getBoolean("iabPurchasedPremium", false);
        // A license from LicenseChecker forces adFilterOptionA on, whatever the stored purchase
        // says.
        if (LicenseChecker.isUltimate(getApplicationContext())) {
            adFilterOptionA = true;
        }
        adBlockerPurchased = prefs.getBoolean("iabPurchasedAdBlocker", false);
        homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);
        // isPlaylistOpen holds the "iabPurchasedUseragent" purchase, and isBackPressed below holds
        // "iabPurchasedRemoveAdsPlatin".
        isPlaylistOpen = prefs.getBoolean("iabPurchasedUseragent", false);
        bookmarksPurchased = prefs.getBoolean("iabPurchasedBookmarks", false);
        adFilterOptionC = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false);
        adFilterOptionD = prefs.getBoolean("iabPurchasedRemoveAdsSilver", false);
        adFilterOptionE = prefs.getBoolean("iabPurchasedRemoveAdsGold", false);
        isBackPressed = prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
        // hide the banner ad if any ad-free option was purchased
        if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
            bannerAdLoaded = false;
            hideBannerAd();
        }
        usesCount = prefs.getInt("usesCount", 0);
        // variable to display rate reminder
        ratingRemindLater = prefs.getBoolean("ratingRemindLater", true);
        homepageUrl = prefs.getString("homepageSavedUrl", getResources().getString(R.string.browser_cast_homepage));
        playbarEnabled = prefs.getBoolean("playbarEnabled", false);
        // map the playbar interval setting to its value
        controlsHideDelay = 20;
        switch (prefs.getInt("playbarInterval", 20)) {
            case 0:
                controlsHideDelay = 10;
                break;
            case 1:
                controlsHideDelay = 20;
                break;
            case 2:
                controlsHideDelay = 30;
                break;
            default:
                controlsHideDelay = 20;
                break;
        }
        // The device info bar only replaces the status text when the playbar is enabled, a session
        // is active and a movie is known. In all other cases the status text and its click
        // listener come back.
        if (playbarEnabled && isActiveSession() && moviePlaying != null) {
            // --- DEVICE PRESENT and MOVIE CURRENTLY DISPLAYING ---
            deviceInfoLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            actionTextView.setOnClickListener(null);
            if (isPlayingOrBuffering()) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // --- NO DEVICE PRESENT ---
            deviceInfoLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            actionTextView.setOnClickListener(actionClickListener); // restore listener
        }
        // load preference for adBlocker value
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            adBlockerEnabled = true;
        } else {
            adBlockerEnabled = prefs.getBoolean("adBlockerEnabled", false);
        }
        autoConnect = prefs.getBoolean("autoconnectEnabled", true);
        // resume the webView by reflection, reload the page if not available
        try {
            // WebView.onResume() is looked up at runtime. If the lookup or call throws, the
            // current URL is reloaded instead.
            Method resume = WebView.class.getMethod("onResume");
            resume.invoke(webView);
        } catch (Exception e) {
            Log.e("MainActivity", "Webview onResume() not found");
            webView.loadUrl(currentUrl);
        }
        useDesktopUserAgent = prefs.getBoolean("useragentEnabled", false);
        // The user agent is only set when the option is on. Turning it off does not reset an agent
        // already set on this WebView.
        if (useDesktopUserAgent && webView != null) {
            final String desktopUserAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
            webView.getSettings().setUserAgentString(desktopUserAgentString);
        }
        // one-time execution: check if webView History should be cleared
        if (prefs.getBoolean("browserClearHistoryFlag", false)) {
            if (webView != null) {
                webView.clearHistory();
            }
            prefsEditor.putBoolean("browserClearHistoryFlag", false);
            prefsEditor.commit();
        }
        // check wifi connection
        isDeviceReady = AppStatus.getInstance(context).isWifiConnected(context);
        if (autoConnect) {
            connectToCompatibleDevice();
        }
    }

    @Override
    protected void onPause() {
        // Fullscreen video is closed before pausing, so the custom view is not left showing over a
        // paused WebView.
        if (webView != null) {
            // leave fullscreen video
            if (customViewShowing && null != chromeClient) {
                chromeClient.onHideCustomView();
            }
            // pause the webView by reflection, clear it if not available
            try {
                // Counterpart of the reflective onResume. If it fails, an empty page is loaded so
                // media stops playing in the background.
                Method pause = WebView.class.getMethod("onPause");
                pause.invoke(webView);
            } catch (Exception e) {
                Log.e("MainActivity", "Webview onPause() not found");
                webView.loadData("", "text/html", "utf-8");
            }
        }
        super.onPause();
    }

    //override to stop DLNAServer
    @Override
    protected void onStop() {
        Log.d("MainActivity", "[ckr] onStop()");
        updateInterfaceFromCastFlag = false;
        // While a DLNA server is requested or autoplay is pending, the server keeps running and a
        // keep-awake is taken. Otherwise both are released.
        if (!dlnaServerRequested && !autoPlayPending) {
            stopKeepAwake();
            stopServer();
        } else {
            startKeepAwake();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Billing Service Disconnect
        if (billingService != null) {
            // Only unbinds when a service was obtained. billingConnection must be the same
            // connection that was bound.
            unbindService(billingConnection);
        }
        // Destroy Banner Ad
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        // Destroy Interstitial Ad
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // Disconnect Device and remove Listener
        if (connectedDevice != null) {
            // The listener is removed before disconnecting, so this activity is not called back
            // for its own disconnect.
            connectedDevice.removeListener(deviceListener);
            connectedDevice.disconnect();
            connectedDevice = null;
        }
        // Clean-up WebView
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.destroyDrawingCache();
        webView.freeMemory();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
        // custom outState variables
        outState.putBoolean("is_loading", adCount);
        outState.putString("movie_url_to_pLay", movieUrlToPlay);
        outState.putString("movie_playing", moviePlaying);
        outState.putString("movie_url_displayed", movieUrlDisplayed);
        outState.putString("embedded_player_url", detectedVideoUrl);
        outState.putString("parser_url", parserUrl);
        outState.putString("current_webpage_url", currentUrl);
        outState.putBoolean("banner_ad_loaded", bannerAdLoaded);
        outState.putBoolean("interstitial_ad_video_Loaded", interstitialAdVideoLoaded);
        outState.putBoolean("playbar_enabled", playbarEnabled);
        outState.putBoolean("is_livestream", isLivestream);
        // Stores the delay itself (10, 20 or 30), not the preference index it was mapped from.
        outState.putInt("playbar_interval", controlsHideDelay);
        outState.putBoolean("update_playbar_flag", updateInterfaceFromCastFlag);
        outState.putBoolean("seekbar_is_tracking", seekbarIsTracking);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // leave fullscreen, go back in webView history or ask before leaving
    @Override
    public void onBackPressed() {
        // Order matters: leave fullscreen first, then go back in history, then let the caller's
        // task take over, and only then ask before leaving.
        if (customViewShowing) {
            chromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
            playPauseButton.setVisibility(View.GONE);
            statusText.setOnClickListener(backClickListener);

            goBack();
        } else if (isBannerLoaded) {
            super.onBackPressed();
        } else {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.browser_history_back_last_title))
                        .setMessage(getResources().getString(R.string.browser_history_back_last_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.browser_history_back_last_quit_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Quitting moves the task to the background instead of
                                        // finishing the activity.
                                        moveTaskToBack(true);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.browser_history_back_last_cancel_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    // set the menu items' colors and visibility depending on the DLNA device connectivity
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated on every prepare, so every visibility below starts
        // from the XML defaults. onResume triggers this via supportInvalidateOptionsMenu().
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        // Icons color filtering
        final String ABColor = "#00beff";
        this.menu.findItem(R.id.browser_open_bookmarks).getIcon().setColorFilter(Color.parseColor(ABColor),PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.settings_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.shop_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.feedback_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.rate_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.about_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        // hide the rate menu item unless the rating reminder is active
        if (!ratingRemindLater) {
            this.menu.findItem(R.id.rate_menu_item).setVisible(false);
        }
        this.menu.findItem(R.id.cast_on_menu_item).setOnMenuItemClickListener(castOnClickListener2);
        this.menu.findItem(R.id.cast_connected_menu_item).setOnMenuItemClickListener(castConnectedClickListener);
        // default cast item visibility
        this.menu.findItem(R.id.cast_on_menu_item).setVisible(false);
        this.menu.findItem(R.id.cast_off_menu_item).setVisible(true);
        this.menu.findItem(R.id.cast_connected_menu_item).setVisible(false);

        if (isDeviceReady) {
            // A null discoveryManager skips the "no devices" case and falls through to the
            // connection check.
            if ((discoveryManager != null) &&
                    (discoveryManager.getCompatibleDevices().size() == 0)) {
                // no compatible devices found
                this.menu.findItem(R.id.cast_on_menu_item).setVisible(false);
                this.menu.findItem(R.id.cast_off_menu_item).setVisible(true);
                this.menu.findItem(R.id.cast_connected_menu_item).setVisible(false);
            } else {
                if ((connectedDevice != null) && (connectedDevice.isConnected())) {
                    this.menu.findItem(R.id.cast_on_menu_item).setVisible(false);
                    this.menu.findItem(R.id.cast_off_menu_item).setVisible(false);
                    this.menu.findItem(R.id.cast_connected_menu_item).setVisible(true);
                } else {
                    this.menu.findItem(R.id.cast_on_menu_item).setVisible(true);
                    this.menu.findItem(R.id.cast_off_menu_item).setVisible(false);
                    this.menu.findItem(R.id.cast_connected_menu_item).setVisible(false);
                }
            }
        }
        // refresh / cancel loading items
        if (adCount) {
            this.menu.findItem(R.id.refresh_menu_item).setVisible(false);
            this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
        } else {
            this.menu.findItem(R.id.refresh_menu_item).setVisible(true);
            this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
