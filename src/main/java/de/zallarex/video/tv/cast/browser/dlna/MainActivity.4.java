package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.connectsdk.device.ConnectableDevice;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener{

    private static String userAgentDefault;
    public static Context context;

    private HorizontalScrollView scrollView;
    public static EditText urlEditText;

    private TextView statusText;
    private ImageButton playPauseButton;

    private ConnectableDevice connectedDevice;

    private WebView webView;
    private MainActivity.BrowserWebViewClient webClient;
    private MainActivity.VideoChromeClient chromeClient;

    private String moviePlaying;

    private SharedPreferences.Editor prefsEditor;

    private RelativeLayout addressLayout;
    private FrameLayout fullscreenFrame, contentFrame;

    static LayoutInflater layoutInflater;

    KeepAwakeService keepAwakeService;
    private Toolbar toolbar;
    private Menu menu;
    private View.OnClickListener backClickListener;

    private int sdkVersion;
    private final int ratingPromptCount;
    private boolean ratingRemindLater;

    private String currentUrl, castDeviceLabel;

    boolean adFilterOptionA, isPlaylistOpen, adBlockerPurchased, homepagePurchased, isLiveStream, adSnackbarShown, pageLoadFlag, adPopupShown;

    private boolean adBlockOverride;

    int castPosition, errorCount, adCounter;

    String lastUrl;

    public ArrayList<String> adsCounterArray;

    /////////////////////////////////////////////////////////////////////////////  GOOGLE ANALYTICS
    public Tracker mTracker;

    /////////////////////////////////////////////////////////////////////////////


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.shop_menu_item:

                if(LicenseChecker.isUltimate(getApplicationContext())) {

                    try {
                        AlertDialog.Builder ultimateDialogBuilder = new AlertDialog.Builder(context);
                        ultimateDialogBuilder.setTitle(getResources().getString(R.string.browser_ultimate_installed_title)).setMessage(getResources().getString(R.string.browser_ultimate_installed_msg))
                                .setCancelable(true)
                                .setNegativeButton(getResources().getString(R.string.browser_open_settings), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent settingsIntent = new Intent(context, SettingsActivity.class);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        ultimateDialogBuilder.create().show();

                    }catch(WindowManager.BadTokenException e){
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }

                }else{

                    Intent i = new Intent(this, IABStoreActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }

                break;

            case R.id.about_menu_item:

                Intent aboutIntent = new Intent(this, AboutActivity.class);
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(aboutIntent);

                break;

            case R.id.feedback_menu_item:

                showFeedback("Feedback Menu");

                break;

            case R.id.rate_menu_item:

                AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context);
                feedbackDialogBuilder.setTitle(getResources().getString(R.string.rating_from_menu_popup_title)).setMessage(getResources().getString(R.string.rating_from_menu_popup_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("rate_now_from_menu_enojy_yes").build());

                                ratingRemindLater = false;
                                prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                                prefsEditor.commit();

                                Uri uri = Uri.parse("market://details?id=" + ((LicenseChecker.isUltimate(context.getApplicationContext())) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                                Intent openPlayStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                                openPlayStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                try {
                                    startActivity(openPlayStoreIntent);
                                } catch (ActivityNotFoundException anf) {
                                    // No store app handles the market link: open the store page in a browser
                                    Uri uriBrowser = Uri.parse("http://play.google.com/store/apps/details?id=" + ((LicenseChecker.isUltimate(context.getApplicationContext())) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                                    Intent openPlayStoreInWebBrowserIntent = new Intent(Intent.ACTION_VIEW, uriBrowser);
                                    startActivity(openPlayStoreInWebBrowserIntent);
                                }

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showFeedback("Report Problem");

                                if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("rate_now_from_menu_enojy_no").build());
                            }
                        });
                feedbackDialogBuilder.create().show();

                break;

            case R.id.settings_menu_item:

                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                settingsIntent.putExtra("currentWebpageUrl", this.currentUrl);
                startActivity(settingsIntent);


                break;

            case R.id.browser_open_bookmarks:


                Intent openPlaylistIntent = new Intent(context, BookmarksActivity.class);
                openPlaylistIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                openPlaylistIntent.putExtra("currentWebpageUrl", this.currentUrl);
                openPlaylistIntent.putExtra("currentWebpageTitle", this.castDeviceLabel);

                startActivity(openPlaylistIntent);

                break;

            case R.id.cast_connected_menu_item:

                showNoDlnaDialog();
                break;

            case R.id.cast_off_menu_item:

                showNoDlnaDialog();
                break;

            case R.id.cast_on_menu_item:

                showNoDlnaDialog();

                break;


            case R.id.edit_menu_item:

                if (addressLayout.getVisibility() == View.VISIBLE) {
                    addressLayout.setVisibility(View.GONE);

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
                } else {
                    addressLayout.setVisibility(View.VISIBLE);

                    urlEditText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;

            case R.id.refresh_menu_item:

                if (this.webView != null) {
                    if (this.webView.getProgress() != 100) this.webView.stopLoading();
                }
                this.menu.findItem(R.id.refresh_menu_item).setVisible(false);
                this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(true);

                handleLoadUrl(false, false);

                break;

            case R.id.cancel_loading_menu_item:

                if (this.webView != null) {
                    this.webView.stopLoading();
                    this.menu.findItem(R.id.refresh_menu_item).setVisible(true);
                    this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
                }
                break;

            case R.id.home_menu_item:

                setStartpage();

                handleLoadUrl(false, false);
                break;

            case R.id.forward_menu_item:

                goForward();

                break;

            case R.id.back_menu_item:

                goBack();

                break;

            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;

    }

    public void showFeedback(String text) {

        Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SEND);
        feedbackIntent.setType("plain/text");

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, (((LicenseChecker.isUltimate(getApplicationContext())) ? "ULTIMATE " : ( adFilterOptionA ? "PREMIUM " : "")) + "VTC " + getResources().getString(R.string.feedback_mail_appname) + " " + ((pInfo == null) ? "?" : (pInfo.versionName + "." + pInfo.versionCode)) + " - " + text));
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_mail_address)});

        String deviceInformation = Build.MANUFACTURER + " / " + Build.MODEL;

        feedbackIntent.putExtra(
                Intent.EXTRA_TEXT, "\n\n\n" + getResources().getString(R.string.feedback_mail_android_device_text) + "\n" + deviceInformation
                        + "\n" + getAndroidVersion()
                        + ((connectedDevice == null) ? "" : ("\n\n" + getResources().getString(R.string.feedback_mail_receiver_device_text) + "\n" + connectedDevice.getModelName() + " " + connectedDevice.getModelNumber()))
        );
        startActivity(Intent.createChooser(feedbackIntent, getResources().getString(R.string.feedback_mail_chooser)));

    }

    public void showFeedbackVideoLoadingFailed() {

        AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context);
        feedbackDialogBuilder.setTitle(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_title)).setMessage(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_msg))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok), null);
        feedbackDialogBuilder.create().show();
    }

    public void showFeedbackNoVideoLinkFound() {

        AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context);
        feedbackDialogBuilder.setTitle(getResources().getString(R.string.cast_not_movielink_report_website_thanks_title)).setMessage(getResources().getString(R.string.cast_not_movielink_report_website_thanks_msg))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok), null);
        feedbackDialogBuilder.create().show();
    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersionX = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersionX + " (" + release + ")";
    }

    protected void initUI() {
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }

            });
        }

        fullscreenFrame = (FrameLayout) findViewById(R.id.webViewPlaceholder);

        if (this.webView == null) {
            this.contentFrame = (FrameLayout) ((Activity) context).getWindow().getDecorView();
            this.webView = new WebView(this) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean result = true;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        onBackPressed();
                    } else {
                        result = super.dispatchKeyEvent(event);
                    }
                    return result;
                }
            };
            this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (sdkVersion >= 19) {
            }
            this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            File browserDbDirectory = getApplicationContext().getDir("database", Context.MODE_PRIVATE);
            String browserDbDirectoryPath = browserDbDirectory.getPath();

            WebSettings browserSettings = this.webView.getSettings();
            browserSettings.setJavaScriptEnabled(true);
            browserSettings.setSupportMultipleWindows(false);
            browserSettings.setAllowFileAccess(true);
            browserSettings.setDomStorageEnabled(true);
            browserSettings.setDatabaseEnabled(true);
            browserSettings.setDatabasePath(browserDbDirectoryPath);
            browserSettings.setSaveFormData(true);
            browserSettings.setSavePassword(true);
            browserSettings.setBuiltInZoomControls(true);
            browserSettings.setLoadWithOverviewMode(true);
            browserSettings.setUseWideViewPort(true);
            browserSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            try {
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                if (sdkVersion >= 12) CookieManager.setAcceptFileSchemeCookies(true);
                if (sdkVersion >= 21) cookieManager.setAcceptThirdPartyCookies(this.webView, true);
                cookieManager.setAcceptCookie(true);
                cookieManager.removeExpiredCookie();
            } catch (Exception e) {}

            if (sdkVersion >= 21) browserSettings.setMixedContentMode(0); // WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            if (sdkVersion >= 19) {
                browserSettings.setAppCacheEnabled(true);
                browserSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
            } else {
                browserSettings.setPluginState(WebSettings.PluginState.ON);
                browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                browserSettings.setAppCacheEnabled(false);
            }

            if (sdkVersion >= 17) {
                browserSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            if (sdkVersion >= 17) {
                browserSettings.setAllowUniversalAccessFromFileURLs(false);
                browserSettings.setAllowFileAccessFromFileURLs(false);
            }

            if (sdkVersion >= 11) {
                browserSettings.setDisplayZoomControls(false);
                browserSettings.setAllowContentAccess(true);
            }

            this.webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
            this.chromeClient = new VideoChromeClient();
            this.webView.setWebChromeClient(this.chromeClient);
            this.webClient = new BrowserWebViewClient();
            this.webView.setWebViewClient(this.webClient);

            this.fullscreenFrame.addView(this.webView);

            this.webView.requestFocus(View.FOCUS_DOWN);

            this.webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isLiveStream = true;
                            // falls through: a touch down also takes the focus
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }

                    return false;
                }
            });

            userAgentDefault = this.webView.getSettings().getUserAgentString();

            handleLoadUrl(true, false);
        }
    }

    private void initToolbar() {

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        try {
            setSupportActionBar(this.toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setTitle ("");
            getSupportActionBar().setSubtitle("");
            getSupportActionBar().setWindowTitle("");
        } catch (Throwable t) {

            try {
                AlertDialog.Builder actionbarErrorBuilder = new AlertDialog.Builder(context);
                AlertDialog actionbarErrorDialog = actionbarErrorBuilder.create();
                actionbarErrorDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
                actionbarErrorDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
                actionbarErrorDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                actionbarErrorDialog.show();
            }catch(WindowManager.BadTokenException e){
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }

        }

    }

    public void handleLoadUrl(boolean appStart, boolean loadFromWebsite) {

        reset();

        playPauseButton.setVisibility(View.GONE);
        statusText.setOnClickListener(backClickListener);

        moviePlaying = "";

        String url = urlEditText.getText().toString();

        if (!loadFromWebsite) {
            boolean movieLinkFound = detectVideoLinkInUrl(url, null, true);
            if (movieLinkFound) return;
        }

        if (!url.contains(".")) {
            url = "http://www.google.com/search?q=" + url;
        } else {
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = String.format("http://%s", url);
            }
        }

        currentUrl = url;

        applyUserAgentForUrl(url);

        if (url.contains("youtube.com/embed/")) {
            url = url.replace("youtube.com/embed/", "youtube.com/watch?v=");
        }

        errorCount = 0;
        castPosition = 0;

        adSnackbarShown = false;

        pageLoadFlag = false;
        adCounter = 0;
        if(adsCounterArray!=null) adsCounterArray.clear();
        lastUrl = "";
        isLiveStream = true;

        adPopupShown = false;

        adBlockOverride = false;

        if (this.webView != null) {
            this.webView.loadUrl(url);
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
    }

    private void goBack() {
        if (this.webView != null && this.webView.canGoBack()) {
            WebBackForwardList mWebBackForwardList = this.webView.copyBackForwardList();
            int currentIndex = mWebBackForwardList.getCurrentIndex();
            if (currentIndex > 0) {
                reset();

                statusText.setOnClickListener(backClickListener);

                mWebBackForwardList = this.webView.copyBackForwardList();
                currentIndex = mWebBackForwardList.getCurrentIndex();

                if(mWebBackForwardList.getItemAtIndex(currentIndex - 1)!=null) applyUserAgentForUrl(mWebBackForwardList.getItemAtIndex(currentIndex - 1).getUrl());

                errorCount = 0;
                castPosition = 0;

                adSnackbarShown = false;

                pageLoadFlag = false;
                adCounter = 0;
                if(adsCounterArray!=null) adsCounterArray.clear();
                lastUrl = "";
                isLiveStream = true;

                adPopupShown = false;

                adBlockOverride = false;

                this.webView.goBack();
            }
        }
    }

    private void goForward() {
        if (this.webView != null && this.webView.canGoForward()) {
            reset();

            statusText.setOnClickListener(backClickListener);

            WebBackForwardList mWebBackForwardList = this.webView.copyBackForwardList();
            int currentIndex = mWebBackForwardList.getCurrentIndex();

            if(mWebBackForwardList.getItemAtIndex(currentIndex + 1)!=null) applyUserAgentForUrl(mWebBackForwardList.getItemAtIndex(currentIndex + 1).getUrl());

            errorCount = 0;
            castPosition = 0;

            adSnackbarShown = false;

            pageLoadFlag = false;
            adCounter = 0;
            if(adsCounterArray!=null) adsCounterArray.clear();
            isLiveStream = true;

            adPopupShown = false;

            adBlockOverride = false;

            this.webView.goForward();
        }
    }

}
